/* Stand-in for the HR base layer (kd.hr.hbp): operate types of the history model. Not the platform's code. */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisOperateType {

    /** Saves a new version of a record that has no effective-date line. */
    NO_TIME_SAVE_VERSION("no_time_save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
