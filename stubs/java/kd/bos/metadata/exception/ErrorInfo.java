// Stand-in for the platform's class kd.bos.metadata.exception.ErrorInfo.
package kd.bos.metadata.exception;

public class ErrorInfo {
    private final String error;
    private String itemId;

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
