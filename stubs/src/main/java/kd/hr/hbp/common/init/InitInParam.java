/* Stand-in for the host platform (kd.hr.hbp): the in-param the import framework hands an init service for one batch. Not the platform's code. */
package kd.hr.hbp.common.init;

public class InitInParam {

    private final String entityNumber;
    private final String batchNumber;

    public InitInParam(String entityNumber, String batchNumber) {
        this.entityNumber = entityNumber;
        this.batchNumber = batchNumber;
    }

    /** The target entity the batch is imported into. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public String getBatchNumber() {
        return batchNumber;
    }
}
