/*
 * Mutable bean filled through setters, with no checks; any field may stay null.
 */
package kd.hrmp.hrpi.common.model.charge;

import java.util.Date;

/**
 * 负责人标签查询参数：人员、所在机构、查询日期
 */
public class QueryTagParam {

    /**
     * The person whose head tags are looked up.
     */
    private Long personId;

    /**
     * The admin org of the person's record.
     */
    private Long depId;

    /**
     * The day on which the tags are evaluated.
     */
    private Date date;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getDepId() {
        return depId;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
