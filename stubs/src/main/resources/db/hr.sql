-- Stand-in for the host platform's "hr" database: the tables raw SQL reads, with only the columns it names.
-- A table's comment names the entity whose records fill it; a column's comment names the field it holds.
CREATE TABLE t_hpfs_devconfig (
    fbusinesskey VARCHAR(255) COMMENT 'businesskey',
    fbusinessvalue VARCHAR(255) COMMENT 'businessvalue'
);
COMMENT ON TABLE t_hpfs_devconfig IS 'hpfs_devconfig';
