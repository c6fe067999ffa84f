-- Stand-in for the host platform's "sys" database: the tables raw SQL reads, with only the columns it names.
-- A table's comment names the entity whose records fill it; a column's comment names the field it holds.
CREATE TABLE t_sec_user (
    fid BIGINT COMMENT 'id',
    fnumber VARCHAR(255) COMMENT 'number',
    ftruename VARCHAR(255) COMMENT 'name',
    fidcard VARCHAR(255) COMMENT 'idcard',
    femail VARCHAR(255) COMMENT 'email',
    fphone VARCHAR(255) COMMENT 'phone',
    fenable VARCHAR(1) COMMENT 'enable'
);
COMMENT ON TABLE t_sec_user IS 'bos_user';
