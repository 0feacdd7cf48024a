// Stand-in for Jira's Java REST client: a call that runs when claimed.
package privatra.com.atlassian.util.concurrent;

import java.util.function.Supplier;

public final class Promise<T> {

    private final Supplier<T> call;
    private boolean done;
    private T result;

    public Promise(Supplier<T> call) {
        this.call = call;
    }

    /** Runs the call on the first claim (throwing RestClientException on failure) and returns its result. */
    public synchronized T claim() {
        if (!done) {
            result = call.get();
            done = true;
        }
        return result;
    }
}
