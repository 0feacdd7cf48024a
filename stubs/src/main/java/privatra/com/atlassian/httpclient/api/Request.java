// Stand-in for Jira's Java REST client: an HTTP request as authentication handlers see it.
package privatra.com.atlassian.httpclient.api;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request here is a final class built only through its Builder, whereas the Atlassian HTTP client
 * declares Request and its Builder as interfaces.
 */
public final class Request {

    public enum Method { GET, POST, PUT }

    private final Method method;
    private final URI uri;
    private final Map<String, String> headers;
    private final String entity;

    private Request(Method method, URI uri, Map<String, String> headers, String entity) {
        this.method = method;
        this.uri = uri;
        this.headers = Collections.unmodifiableMap(new TreeMap<>(headers));
        this.entity = entity;
    }

    public Method getMethod() {
        return method;
    }

    public URI getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** JSON body, or null. */
    public String getEntity() {
        return entity;
    }

    public static final class Builder {
        private final Method method;
        private final URI uri;
        private final String entity;
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public Builder(Method method, URI uri, String entity) {
            this.method = method;
            this.uri = uri;
            this.entity = entity;
        }

        public Builder setHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Request build() {
            return new Request(method, uri, headers, entity);
        }
    }
}
