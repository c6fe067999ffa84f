/* Stand-in for the host platform (kd.hr.hbp): the message an import batch leaves on one middle-table row; an empty message means the row passed. Not the platform's code. */
package kd.hr.hbp.common.init;

public class InitOutMessage {

    private final String dataId;
    private final String message;

    public InitOutMessage(String dataId, String message) {
        this.dataId = dataId;
        this.message = message == null ? "" : message;
    }

    /** The id of the imported row the message belongs to. */
    public String getDataId() {
        return dataId;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return message.isEmpty();
    }
}
