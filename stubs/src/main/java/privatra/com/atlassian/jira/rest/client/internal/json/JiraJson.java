// Stand-in for Jira's Java REST client: reads Jira's JSON into the domain types and writes issue inputs.
package privatra.com.atlassian.jira.rest.client.internal.json;

import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import privatra.com.atlassian.jira.rest.client.api.OptionalIterable;
import privatra.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import privatra.com.atlassian.jira.rest.client.api.domain.BasicProject;
import privatra.com.atlassian.jira.rest.client.api.domain.CimFieldInfo;
import privatra.com.atlassian.jira.rest.client.api.domain.CimIssueType;
import privatra.com.atlassian.jira.rest.client.api.domain.CimProject;
import privatra.com.atlassian.jira.rest.client.api.domain.FieldSchema;
import privatra.com.atlassian.jira.rest.client.api.domain.Issue;
import privatra.com.atlassian.jira.rest.client.api.domain.IssueType;
import privatra.com.atlassian.jira.rest.client.api.domain.Project;
import privatra.com.atlassian.jira.rest.client.api.domain.SearchResult;
import privatra.com.atlassian.jira.rest.client.api.domain.Status;
import privatra.com.atlassian.jira.rest.client.api.domain.User;
import privatra.com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import privatra.com.atlassian.jira.rest.client.api.domain.input.FieldInput;
import privatra.com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import privatra.org.codehaus.jettison.json.JSONArray;
import privatra.org.codehaus.jettison.json.JSONException;
import privatra.org.codehaus.jettison.json.JSONObject;

public final class JiraJson {

    private static final DateTimeFormatter DATETIME = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private interface Reader<T> {
        T read(JSONObject json) throws JSONException;
    }

    private JiraJson() {
    }

    public static List<BasicProject> basicProjects(JSONArray json) throws JSONException {
        return list(json, p -> new BasicProject(uri(p, "self"), str(p, "key"), lng(p, "id"), str(p, "name")));
    }

    public static Project project(JSONObject p) throws JSONException {
        List<IssueType> types = list(p.optJSONArray("issueTypes"), t -> new IssueType(uri(t, "self"), lng(t, "id"),
            str(t, "name"), t.optBoolean("subtask"), str(t, "description"), uri(t, "iconUrl")));
        return new Project(uri(p, "self"), str(p, "key"), lng(p, "id"), str(p, "name"), new OptionalIterable<>(types));
    }

    public static List<CimProject> cimProjects(JSONObject json) throws JSONException {
        return list(json.optJSONArray("projects"), p -> new CimProject(uri(p, "self"), str(p, "key"), lng(p, "id"),
            str(p, "name"), list(p.optJSONArray("issuetypes"), JiraJson::cimIssueType)));
    }

    private static CimIssueType cimIssueType(JSONObject t) throws JSONException {
        Map<String, CimFieldInfo> fields = new LinkedHashMap<>();
        JSONObject json = t.optJSONObject("fields");
        for (Iterator<?> ids = json == null ? null : json.keys(); ids != null && ids.hasNext();) {
            String id = (String) ids.next();
            JSONObject f = json.getJSONObject(id);
            JSONObject s = f.optJSONObject("schema");
            FieldSchema schema = s == null ? null
                : new FieldSchema(str(s, "type"), str(s, "items"), str(s, "system"), str(s, "custom"), lng(s, "customId"));
            JSONArray values = f.optJSONArray("allowedValues");
            List<Object> allowedValues = values == null ? null : new ArrayList<>();
            for (int i = 0; values != null && i < values.length(); i++) {
                allowedValues.add(values.get(i));
            }
            fields.put(id, new CimFieldInfo(id, f.optBoolean("required"), str(f, "name"), schema, allowedValues));
        }
        return new CimIssueType(uri(t, "self"), lng(t, "id"), str(t, "name"), t.optBoolean("subtask"),
            str(t, "description"), uri(t, "iconUrl"), fields);
    }

    public static BasicIssue basicIssue(JSONObject i) throws JSONException {
        return new BasicIssue(uri(i, "self"), str(i, "key"), lng(i, "id"));
    }

    public static Issue issue(JSONObject i) throws JSONException {
        JSONObject f = i.optJSONObject("fields") != null ? i.optJSONObject("fields") : new JSONObject();
        JSONObject status = f.optJSONObject("status");
        JSONObject assignee = f.optJSONObject("assignee");
        // Only key, id, self, summary, description, status and the assignee's display name are
        // read, whereas the library's issue parser fills many more attributes, such as issue type,
        // project, dates and comments.
        return new Issue(uri(i, "self"), str(i, "key"), lng(i, "id"), str(f, "summary"), str(f, "description"),
            status == null ? null : status(status), assignee == null ? null : new User(str(assignee, "displayName")));
    }

    public static SearchResult searchResult(JSONObject json) throws JSONException {
        return new SearchResult(json.optInt("startAt"), json.optInt("maxResults"), json.optInt("total"),
            list(json.optJSONArray("issues"), JiraJson::issue));
    }

    public static List<Status> statuses(JSONArray json) throws JSONException {
        return list(json, JiraJson::status);
    }

    private static Status status(JSONObject s) throws JSONException {
        return new Status(lng(s, "id"), str(s, "name"));
    }

    /** {"fields":{id: value, ...}} with each value in the form Jira takes. */
    public static JSONObject issueInput(IssueInput input) throws JSONException {
        JSONObject fields = new JSONObject();
        for (FieldInput field : input.getFields().values()) {
            fields.put(field.getId(), value(field.getValue()));
        }
        return new JSONObject().put("fields", fields);
    }

    private static Object value(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
            || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof DateTime) {
            return DATETIME.print((DateTime) value);
        }
        if (value instanceof ComplexIssueInputFieldValue) {
            value = ((ComplexIssueInputFieldValue) value).getValuesMap();
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), value(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Iterable || value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) {
                    json.put(value(item));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    json.put(value(Array.get(value, i)));
                }
            }
            return json;
        }
        return value.toString();
    }

    /** "HTTP status: " followed by the errorMessages and errors of an error body (or the body itself). */
    public static String errorMessage(int status, String body) {
        List<String> messages = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(body);
            JSONArray errorMessages = json.optJSONArray("errorMessages");
            for (int i = 0; errorMessages != null && i < errorMessages.length(); i++) {
                messages.add(errorMessages.getString(i));
            }
            JSONObject errors = json.optJSONObject("errors");
            for (Iterator<?> ids = errors == null ? null : errors.keys(); ids != null && ids.hasNext();) {
                String id = (String) ids.next();
                messages.add(id + ": " + errors.getString(id));
            }
        } catch (JSONException e) {
            if (body != null && !body.isBlank()) {
                messages.add(body.trim());
            }
        }
        return "HTTP " + status + (messages.isEmpty() ? "" : ": " + String.join("; ", messages));
    }

    private static <T> List<T> list(JSONArray json, Reader<T> reader) throws JSONException {
        List<T> list = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            list.add(reader.read(json.getJSONObject(i)));
        }
        return list;
    }

    private static String str(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static Long lng(JSONObject json, String key) throws JSONException {
        String value = str(json, key);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    private static URI uri(JSONObject json, String key) throws JSONException {
        String value = str(json, key);
        return value == null ? null : URI.create(value);
    }
}
