// Stand-in for a Jira server (REST API v2): in memory, seeded from a JSON file, for development and tests.
package stub.jira.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import privatra.org.codehaus.jettison.json.JSONArray;
import privatra.org.codehaus.jettison.json.JSONException;
import privatra.org.codehaus.jettison.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraServerStub {

    private static final String API = "/rest/api/2/";
    private static final DateTimeFormatter DATETIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);
    private static final Pattern CONSUMER = Pattern.compile("oauth_consumer_key=\"([^\"]*)\"");
    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|\\S+)\\s*");

    private final HttpServer server;
    private final JSONObject seed;
    /** Issues by key, in creation order; each holds id, key and fields. */
    private final Map<String, JSONObject> issues = new LinkedHashMap<>();
    private final Map<String, Integer> keyCounters = new HashMap<>();
    private int issueIds = 10000;
    private long lastTime;

    /** Error raised while handling a request; becomes a Jira error body. */
    private static final class JiraError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;

        JiraError(int status, String message, String field) throws JSONException {
            super(message);
            this.status = status;
            JSONObject errors = new JSONObject();
            if (field != null) {
                errors.put(field, message);
            }
            this.body = new JSONObject().put("errorMessages", new JSONArray(field == null ? List.of(message) : List.of()))
                    .put("errors", errors);
        }
    }

    private JiraServerStub(int port, Path seedFile) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static JiraServerStub start(int port, Path seed) throws IOException {
        try {
            return new JiraServerStub(port, seed);
        } catch (JSONException e) {
            throw new IOException("Invalid seed " + seed, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        JiraServerStub stub = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Jira stand-in listening on http://localhost:" + stub.getPort());
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        int status;
        Object body;
        try {
            checkCredentials(ex.getRequestHeaders().getFirst("Authorization"));
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(API)) {
                throw new JiraError(404, "Not found: " + path, null);
            }
            String[] parts = path.substring(API.length()).split("/");
            Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
            // Paths of three or more segments all map to a route that no case handles, so
            // resources such as an issue's transitions or comments answer 404 here, while Jira
            // serves them.
            String route = ex.getRequestMethod() + " " + parts[0] + (parts.length == 2 ? "/*" : parts.length > 2 ? "/*/*" : "");
            status = 200;
            switch (route) {
                case "GET project":
                    body = listProjects();
                    break;
                case "GET project/*":
                    body = getProject(parts[1]);
                    break;
                case "GET issue/*":
                    body = "createmeta".equals(parts[1]) ? createMeta(query) : render(findIssue(parts[1]), null);
                    break;
                case "POST issue":
                    body = createIssue(readBody(ex));
                    status = 201;
                    break;
                case "PUT issue/*":
                    editIssue(findIssue(parts[1]), readBody(ex));
                    body = null;
                    status = 204;
                    break;
                case "DELETE issue/*":
                    issues.remove(findIssue(parts[1]).getString("key"));
                    body = null;
                    status = 204;
                    break;
                case "GET search":
                    body = search(query);
                    break;
                case "GET status":
                    body = listStatuses();
                    break;
                default:
                    throw new JiraError(404, "No resource for " + ex.getRequestMethod() + " " + path, null);
            }
        } catch (JiraError e) {
            status = e.status;
            body = e.body;
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = "{\"errorMessages\":[" + JSONObject.quote(e.getMessage()) + "],\"errors\":{}}";
        }
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void checkCredentials(String authorization) throws JSONException, JiraError {
        if (authorization != null && authorization.matches("Basic [A-Za-z0-9+/=\\s]+")) {
            String[] userPassword = new String(Base64.getMimeDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            JSONObject user = find(seed.getJSONArray("users"), "name", userPassword[0]);
            if (user != null && userPassword.length == 2 && user.getString("password").equals(userPassword[1])) {
                return;
            }
        } else if (authorization != null && authorization.startsWith("OAuth ")) {
            Matcher m = CONSUMER.matcher(authorization);
            JSONArray consumers = seed.getJSONArray("oauthConsumers");
            for (int i = 0; m.find() && i < consumers.length(); i++) {
                if (consumers.getString(i).equals(m.group(1))) {
                    return;
                }
            }
        }
        throw new JiraError(401, "You are not authenticated. Authentication required to perform this operation.", null);
    }

    // ------------------------------------------------------------------ projects, statuses, create-meta

    private JSONArray listProjects() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray projects = seed.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            result.put(projectRef(projects.getJSONObject(i)));
        }
        return result;
    }

    private JSONObject getProject(String idOrKey) throws JSONException, JiraError {
        JSONObject project = findProject(idOrKey);
        if (project == null) {
            throw new JiraError(404, "No project could be found with key '" + idOrKey + "'.", null);
        }
        JSONArray types = new JSONArray();
        JSONArray seeded = project.getJSONArray("issueTypes");
        for (int i = 0; i < seeded.length(); i++) {
            types.put(typeRef(seeded.getJSONObject(i)));
        }
        return projectRef(project).put("description", project.optString("description")).put("issueTypes", types);
    }

    private JSONArray listStatuses() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray statuses = seed.getJSONArray("statuses");
        for (int i = 0; i < statuses.length(); i++) {
            result.put(statusRef(statuses.getJSONObject(i)));
        }
        return result;
    }

    private JSONObject createMeta(Map<String, List<String>> query) throws JSONException {
        List<String> keys = query.get("projectKeys");
        List<String> typeIds = query.get("issuetypeIds");
        List<String> typeNames = query.get("issuetypeNames");
        boolean withFields = query.containsKey("expand") && query.get("expand").contains("projects.issuetypes.fields");
        JSONArray result = new JSONArray();
        JSONArray projects = seed.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            if (keys != null && !keys.contains(project.getString("key"))) {
                continue;
            }
            JSONArray types = new JSONArray();
            JSONArray seeded = project.getJSONArray("issueTypes");
            for (int j = 0; j < seeded.length(); j++) {
                JSONObject type = seeded.getJSONObject(j);
                if ((typeIds == null && typeNames == null) || (typeIds != null && typeIds.contains(type.getString("id")))
                        || (typeNames != null && typeNames.contains(type.getString("name")))) {
                    JSONObject meta = typeRef(type);
                    meta.remove("iconUrl");
                    types.put(withFields ? meta.put("fields", type.getJSONObject("fields")) : meta);
                }
            }
            result.put(projectRef(project).put("issuetypes", types));
        }
        return new JSONObject().put("expand", "projects").put("projects", result);
    }

    // ------------------------------------------------------------------ issues

    private JSONObject createIssue(JSONObject body) throws JSONException, JiraError {
        JSONObject fields = body.optJSONObject("fields");
        if (fields == null) {
            throw new JiraError(400, "No fields given for the issue.", null);
        }
        JSONObject projectIn = fields.optJSONObject("project");
        JSONObject project = projectIn == null ? null : findProject(projectIn.optString(projectIn.has("key") ? "key" : "id"));
        if (project == null) {
            throw new JiraError(400, "valid project is required", "project");
        }
        JSONObject typeIn = fields.optJSONObject("issuetype");
        JSONObject type = typeIn == null ? null : typeIn.has("id")
                ? find(project.getJSONArray("issueTypes"), "id", typeIn.optString("id"))
                : find(project.getJSONArray("issueTypes"), "name", typeIn.optString("name"));
        if (type == null) {
            throw new JiraError(400, "valid issue type is required", "issuetype");
        }
        JSONObject meta = type.getJSONObject("fields");
        for (String id : names(meta)) {
            JSONObject field = meta.getJSONObject(id);
            Object value = fields.opt(id);
            if (field.optBoolean("required") && (fields.isNull(id) || "".equals(value)
                    || (value instanceof JSONArray && ((JSONArray) value).length() == 0))) {
                throw new JiraError(400, field.getString("name") + " is required.", id);
            }
        }
        String key = project.getString("key");
        int number = keyCounters.merge(key, 1, Integer::sum);
        // Fields outside the issue type's seeded metadata are stored as sent, whereas Jira rejects
        // a field that is not on the create screen.
        JSONObject stored = new JSONObject(fields.toString());
        String now = now();
        // Each new issue starts in the seeded status named To Do with no assignee, whereas Jira
        // takes the initial status from the project's workflow and may apply a default assignee.
        stored.put("project", projectRef(project)).put("issuetype", typeRef(type))
                .put("status", statusRef(find(seed.getJSONArray("statuses"), "name", "To Do")))
                .put("assignee", JSONObject.NULL).put("created", now).put("updated", now);
        JSONObject issue = new JSONObject().put("id", String.valueOf(++issueIds)).put("key", key + "-" + number)
                .put("fields", stored);
        issues.put(issue.getString("key"), issue);
        return new JSONObject().put("id", issue.getString("id")).put("key", issue.getString("key"))
                .put("self", base() + "issue/" + issue.getString("id"));
    }

    private void editIssue(JSONObject issue, JSONObject body) throws JSONException, JiraError {
        JSONObject in = body.optJSONObject("fields");
        JSONObject changes = new JSONObject();
        for (String name : in == null ? List.<String>of() : names(in)) {
            Object value = in.isNull(name) ? JSONObject.NULL : in.get(name);
            // Status is changed here by a plain edit, whereas Jira refuses status in an edit and
            // changes it only through a workflow transition; other field names are also taken
            // without the edit-screen check that Jira applies.
            if ("status".equals(name)) {
                JSONObject ref = (JSONObject) value;
                JSONArray statuses = seed.getJSONArray("statuses");
                JSONObject status = ref.has("id") ? find(statuses, "id", ref.getString("id")) : find(statuses, "name", ref.optString("name"));
                if (status == null) {
                    throw new JiraError(400, "Unknown status " + ref, "status");
                }
                value = statusRef(status);
            } else if ("assignee".equals(name) && value != JSONObject.NULL) {
                JSONObject user = find(seed.getJSONArray("users"), "name", ((JSONObject) value).optString("name"));
                if (user == null) {
                    throw new JiraError(400, "User '" + ((JSONObject) value).optString("name") + "' does not exist.", "assignee");
                }
                value = new JSONObject().put("name", user.getString("name")).put("displayName", user.getString("displayName"));
            }
            changes.put(name, value);
        }
        JSONObject fields = issue.getJSONObject("fields");
        for (String name : names(changes)) {
            fields.put(name, changes.get(name));
        }
        fields.put("updated", now());
    }

    private JSONObject search(Map<String, List<String>> query) throws JSONException, JiraError {
        String jql = first(query, "jql", "").trim();
        int startAt = Integer.parseInt(first(query, "startAt", "0"));
        int maxResults = Integer.parseInt(first(query, "maxResults", "50"));
        String requested = first(query, "fields", null);
        List<String[]> clauses = new ArrayList<>();
        // Only clauses of the form field = value joined by AND are read, for project, issuetype,
        // status and key. Jira's JQL also has OR, NOT, IN, other operators and fields, functions
        // and ORDER BY, and all of these give 400 here.
        for (String clause : jql.isEmpty() ? new String[0] : jql.split("(?i)\\s+AND\\s+")) {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) {
                throw new JiraError(400, "Error in the JQL Query: cannot read '" + clause + "'.", null);
            }
            String field = m.group(1).toLowerCase();
            if (!Arrays.asList("project", "issuetype", "status", "key").contains(field)) {
                throw new JiraError(400, "Field '" + m.group(1) + "' does not exist or you do not have permission to view it.", null);
            }
            String value = m.group(2);
            clauses.add(new String[] {field, value.matches("([\"']).*\\1") ? value.substring(1, value.length() - 1) : value});
        }
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject issue : issues.values()) {
            if (matchesAll(issue, clauses)) {
                matches.add(issue);
            }
        }
        JSONArray page = new JSONArray();
        for (int i = startAt; i < Math.min(matches.size(), startAt + maxResults); i++) {
            // Entries in the fields list are taken as literal field names, so Jira's special
            // entries such as *all, *navigable or a leading minus are not understood here.
            page.put(render(matches.get(i), requested == null ? null : requested.split("\\s*,\\s*")));
        }
        return new JSONObject().put("startAt", startAt).put("maxResults", maxResults).put("total", matches.size())
                .put("issues", page);
    }

    private boolean matchesAll(JSONObject issue, List<String[]> clauses) throws JSONException {
        JSONObject fields = issue.getJSONObject("fields");
        for (String[] clause : clauses) {
            String v = clause[1];
            boolean ok;
            switch (clause[0]) {
                case "project":
                    ok = v.equalsIgnoreCase(fields.getJSONObject("project").getString("key"))
                            || v.equals(fields.getJSONObject("project").getString("id"));
                    break;
                case "issuetype":
                    ok = v.equals(fields.getJSONObject("issuetype").getString("id"))
                            || v.equalsIgnoreCase(fields.getJSONObject("issuetype").getString("name"));
                    break;
                case "status":
                    ok = v.equalsIgnoreCase(fields.getJSONObject("status").getString("name"));
                    break;
                default:
                    ok = v.equalsIgnoreCase(issue.getString("key"));
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** The issue as Jira returns it; only the given fields when {@code only} is not null. */
    private JSONObject render(JSONObject issue, String[] only) throws JSONException {
        JSONObject fields = issue.getJSONObject("fields");
        return new JSONObject().put("id", issue.getString("id")).put("key", issue.getString("key"))
                .put("self", base() + "issue/" + issue.getString("id"))
                .put("fields", only == null ? new JSONObject(fields.toString()) : new JSONObject(fields, only));
    }

    private JSONObject findIssue(String idOrKey) throws JSONException, JiraError {
        for (JSONObject issue : issues.values()) {
            if (issue.getString("key").equals(idOrKey) || issue.getString("id").equals(idOrKey)) {
                return issue;
            }
        }
        throw new JiraError(404, "Issue Does Not Exist", null);
    }

    // ------------------------------------------------------------------ helpers

    private String base() {
        return "http://localhost:" + getPort() + API;
    }

    /** Strictly increasing timestamps, so every edit moves "updated". */
    private String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return DATETIME.format(Instant.ofEpochMilli(lastTime));
    }

    private JSONObject findProject(String idOrKey) throws JSONException {
        JSONArray projects = seed.getJSONArray("projects");
        JSONObject project = find(projects, "key", idOrKey);
        return project != null ? project : find(projects, "id", idOrKey);
    }

    private JSONObject projectRef(JSONObject p) throws JSONException {
        return new JSONObject().put("self", base() + "project/" + p.getString("id")).put("id", p.getString("id"))
                .put("key", p.getString("key")).put("name", p.getString("name"));
    }

    private JSONObject typeRef(JSONObject t) throws JSONException {
        return new JSONObject().put("self", base() + "issuetype/" + t.getString("id")).put("id", t.getString("id"))
                .put("name", t.getString("name")).put("description", t.optString("description"))
                .put("subtask", t.optBoolean("subtask"))
                .put("iconUrl", "http://localhost:" + getPort() + "/images/icons/issuetypes/" + t.getString("id") + ".png");
    }

    private JSONObject statusRef(JSONObject s) throws JSONException {
        return new JSONObject().put("self", base() + "status/" + s.getString("id")).put("id", s.getString("id"))
                .put("name", s.getString("name"));
    }

    private static JSONObject find(JSONArray array, String property, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(property).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        for (Iterator<?> it = object.keys(); it.hasNext();) {
            names.add((String) it.next());
        }
        return names;
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException, JSONException {
        return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Query parameters; repeated and comma-separated values are both split into the list. */
    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            List<String> values = query.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>());
            if ("jql".equals(kv[0])) {
                values.add(value);
            } else {
                values.addAll(Arrays.asList(value.split(",")));
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name, String fallback) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? fallback : String.join(",", values);
    }
}
