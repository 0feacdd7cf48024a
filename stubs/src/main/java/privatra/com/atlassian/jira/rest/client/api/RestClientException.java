// Stand-in for Jira's Java REST client: a failed REST call, with the HTTP status when there was an answer.
package privatra.com.atlassian.jira.rest.client.api;

import java.util.Optional;

public class RestClientException extends RuntimeException {

    private final Integer statusCode;

    public RestClientException(String message, Integer statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public RestClientException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = null;
    }

    /** Keeps the status of a wrapped RestClientException. */
    public RestClientException(Throwable cause) {
        super(cause);
        this.statusCode = cause instanceof RestClientException ? ((RestClientException) cause).statusCode : null;
    }

    public Optional<Integer> getStatusCode() {
        return Optional.ofNullable(statusCode);
    }
}
