// Stand-in for Jira's Java REST client: an iterable that may come back empty.
package privatra.com.atlassian.jira.rest.client.api;

import java.util.Collections;
import java.util.Iterator;

public class OptionalIterable<T> implements Iterable<T> {

    private final Iterable<T> iterable;

    public OptionalIterable(Iterable<T> iterable) {
        this.iterable = iterable != null ? iterable : Collections.emptyList();
    }

    @Override
    public Iterator<T> iterator() {
        return iterable.iterator();
    }
}
