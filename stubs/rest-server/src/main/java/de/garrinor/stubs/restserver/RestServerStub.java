/*
 * Stand-in for the outside REST data provider (API v1 "dispatch/api" and API v2 "rest/v2") and
 * for the OAuth2 token server that REST exports and ip2 logins use. Written from the program's
 * calls; it serves on 127.0.0.1 from a JSON data file (the README tells how to start it).
 */
package de.garrinor.stubs.restserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the OAuth token endpoints, the v2 queries, entities, files and soft-deleted ids, and the
 * v1 login, query.json and logout from the data map it is given, whose keys are: "client" {id,
 * secret} for the Basic auth of the token endpoints; "users" and "ldapUsers" (name: password) for
 * /oauth/token and v1 login, and for /ldap/token; "entities" (entity name: list of objects with
 * "id"); "views" (view name: attribute names; another view gives the whole entity); "files" (id:
 * text); "deleted" (entity name: list of {id, deleteTs "yyyy-MM-dd"}). A v2 query returns the
 * entities whose attributes equal its parameters, without nested values, whatever its name; a v1
 * query filters by its "alias.attribute = :param" conditions.
 */
public class RestServerStub {

	private static final ObjectMapper JSON = new ObjectMapper();
	/** "alias.attribute = :param" in a v1 query; each pair filters the entities. */
	private static final Pattern CONDITION = Pattern.compile("\\.(\\w+)\\s*=\\s*:([\\w.]+)");

	private final Map<String, Object> data;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private HttpServer server;

	public RestServerStub(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * Arguments: the JSON data file and the port (default 8980).
	 */
	public static void main(String[] args) throws IOException {
		int port = new RestServerStub(JSON.readValue(new File(args[0]), Map.class))
				.start(args.length > 1 ? Integer.parseInt(args[1]) : 8980);
		System.out.println("REST/OAuth stand-in on http://127.0.0.1:" + port + "/");
	}

	/**
	 * Starts serving on 127.0.0.1 (port 0 picks a free one) and returns the port.
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = decode(ex.getRequestURI().getRawQuery());
			if (path.equals("/rest/v2/oauth/token") || path.equals("/rest/v2/ldap/token")) {
				if (!clientAuthorized(ex)) {
					send(ex, 401, Map.of("error", "unauthorized"));
					return;
				}
				Map<String, String> form = decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				Map<String, Object> users = map(path.contains("ldap") ? "ldapUsers" : "users");
				if (!"password".equals(form.get("grant_type")) || form.get("username") == null
						|| !String.valueOf(users.get(form.get("username"))).equals(form.get("password"))) {
					send(ex, 400, Map.of("error", "invalid_grant", "error_description", "Bad credentials"));
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				send(ex, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 43199, "scope", "rest-api"));
			} else if (path.equals("/rest/v2/oauth/revoke")) {
				if (!clientAuthorized(ex)) {
					send(ex, 401, Map.of("error", "unauthorized"));
					return;
				}
				tokens.remove(decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("token"));
				send(ex, 200, null);
			} else if (path.startsWith("/rest/v2/")) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
					send(ex, 401, Map.of("error", "unauthorized", "error_description", "Full authentication is required"));
					return;
				}
				String[] p = path.substring("/rest/v2/".length()).split("/");
				if (p[0].equals("queries") && p.length == 3 && map("entities").containsKey(p[1])) {
					Map<String, String> filter = new HashMap<>(q);
					int offset = Integer.parseInt(filter.getOrDefault("offset", "0"));
					int limit = Integer.parseInt(filter.getOrDefault("limit", "10000"));
					filter.keySet().removeAll(List.of("offset", "limit"));
					send(ex, 200, page(entities(p[1], filter), offset, limit).stream().map(RestServerStub::local).collect(Collectors.toList()));
				} else if (p[0].equals("entities") && p.length == 3 && byId(p[1], p[2]) != null) {
					send(ex, 200, view(byId(p[1], p[2]), q.get("view")));
				} else if (p[0].equals("files") && p.length == 2 && map("files").containsKey(p[1])) {
					send(ex, 200, String.valueOf(map("files").get(p[1])).getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("/rest/v2/services/pl_BssAdapterService/listIdsOfSoftDeletedEntites")) {
					List<Map<String, Object>> deleted = (List<Map<String, Object>>) map("deleted").getOrDefault(q.get("entityName"), List.of());
					send(ex, 200, deleted.stream().filter(d -> String.valueOf(d.get("deleteTs")).compareTo(q.getOrDefault("after", "")) > 0)
							.map(d -> d.get("id")).collect(Collectors.toList()));
				} else {
					send(ex, 404, Map.of("error", "not found"));
				}
			} else if (path.equals("/dispatch/api/login")) {
				if (q.get("u") == null || !String.valueOf(map("users").get(q.get("u"))).equals(q.get("p"))) {
					send(ex, 401, null);
					return;
				}
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				send(ex, 200, session.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/dispatch/api/logout")) {
				sessions.remove(q.get("session"));
				send(ex, 200, null);
			} else if (path.equals("/dispatch/api/query.json") && "POST".equals(ex.getRequestMethod())) {
				if (!sessions.contains(q.get("s"))) {
					send(ex, 401, null);
					return;
				}
				Map<String, Object> body = JSON.readValue(ex.getRequestBody(), Map.class);
				Map<String, String> values = new HashMap<>();
				for (Map<String, Object> param : (List<Map<String, Object>>) body.getOrDefault("params", List.of())) {
					values.put((String) param.get("name"), String.valueOf(param.get("value")));
				}
				Map<String, String> filter = new HashMap<>();
				Matcher m = CONDITION.matcher(String.valueOf(body.get("query")));
				while (m.find()) {
					filter.put(m.group(1), values.get(m.group(2)));
				}
				List<Map<String, Object>> rows = page(entities((String) body.get("entity"), filter),
						Integer.parseInt(String.valueOf(body.getOrDefault("first", "0"))), Integer.parseInt(String.valueOf(body.getOrDefault("max", "10000"))));
				send(ex, 200, rows.stream().map(e -> view(e, (String) body.get("viewName"))).collect(Collectors.toList()));
			} else {
				send(ex, 404, null);
			}
		} catch (RuntimeException e) {
			send(ex, 500, Map.of("error", String.valueOf(e)));
		}
	}

	private boolean clientAuthorized(HttpExchange ex) {
		Map<String, Object> client = map("client");
		String expected = "Basic " + Base64.getEncoder().encodeToString((client.get("id") + ":" + client.get("secret")).getBytes(StandardCharsets.UTF_8));
		return expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
	}

	private Map<String, Object> map(String key) {
		return (Map<String, Object>) data.getOrDefault(key, Collections.emptyMap());
	}

	/** The instances of the entity whose attributes equal the filter's values, in stored order. */
	private List<Map<String, Object>> entities(String entity, Map<String, String> filter) {
		return ((List<Map<String, Object>>) map("entities").getOrDefault(entity, List.of())).stream()
				.filter(e -> filter.entrySet().stream().allMatch(f -> f.getValue() != null && f.getValue().equals(String.valueOf(e.get(f.getKey())))))
				.collect(Collectors.toList());
	}

	private Map<String, Object> byId(String entity, String id) {
		List<Map<String, Object>> found = entities(entity, Map.of("id", id));
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<Map<String, Object>> page(List<Map<String, Object>> all, int offset, int limit) {
		return all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
	}

	/** The local view of a query result: the entity without its nested lists and objects. */
	private static Map<String, Object> local(Map<String, Object> entity) {
		Map<String, Object> result = new LinkedHashMap<>(entity);
		result.values().removeIf(v -> v instanceof Map || v instanceof Collection);
		return result;
	}

	/** The attributes the named view lists; the whole entity for a view the data does not name. */
	private Map<String, Object> view(Map<String, Object> entity, String viewName) {
		List<String> attributes = (List<String>) map("views").get(viewName);
		Map<String, Object> result = new LinkedHashMap<>(entity);
		if (attributes != null) {
			result.keySet().retainAll(attributes);
		}
		return result;
	}

	private static Map<String, String> decode(String raw) {
		Map<String, String> result = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty()) {
				result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return result;
	}

	private static void send(HttpExchange ex, int status, Object body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : JSON.writeValueAsBytes(body);
		ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
		if (status == 401) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"rest\"");
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
