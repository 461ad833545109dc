// Stand-in for the platform's class kd.bos.nocode.restapi.common.exception.RestApiException.
package kd.bos.nocode.restapi.common.exception;

public class RestApiException extends RuntimeException {
    public RestApiException(String message) {
        super(message);
    }
}
