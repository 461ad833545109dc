// Stand-in for the platform's class kd.bos.exception.KDBizException.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    private ErrorCode errorCode;

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    /** A message-only exception has a code-less error code. */
    public ErrorCode getErrorCode() {
        return errorCode == null ? new ErrorCode("", getMessage()) : errorCode;
    }
}
