/*
 * Serves every request through the synchronized handle method. It merges the query string and form
 * body into one map, maps the session cookie to the current user id (0 when there is none) and
 * passes the path to answer. A result gives 200 and a null result gives 404. A thrown
 * RuntimeException, or a path starting with any prefix given to setFail, gives 500 with an "error"
 * body. Byte-array results are sent as they are and all others as JSON. The synchronized public
 * setters and readers let a test change or inspect the same in-memory state between requests.
 * Stored passwords are the hex MD5 of the hex MD5 of the plain text.
 */
package com.melmerix.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in: a small working replacement of the cloud server (shared/API.md), on the JDK's HTTP
 * server. Accounts, bindings, marks, print starts and personal models live in memory; the catalog
 * comes from stubs/data/catalog.json and the images from stubs/data/images. "The logged-in user"
 * whose marks main/model/{id}/ shows is the one of the request's session: user/login/ opens it
 * with a session cookie (the app's client keeps cookies), user/logout/ ends it.
 */
public class CloudServer {
	static final Path DATA = Paths.get("stubs", "data");
	static final int[] RATES = {100, 75, 50};

	HttpServer http;
	final JSONObject cat;
	final JSONObject upgrade;
	final List<JSONObject> users = new ArrayList<>();
	final Map<Integer, List<JSONObject>> bindings = new HashMap<>();
	final Map<String, JSONObject> marks = new HashMap<>();
	final List<JSONObject> starts = new ArrayList<>();
	final List<JSONObject> personal = new ArrayList<>();
	final Set<String> gcodes = new HashSet<>();
	final List<String> fails = new ArrayList<>();
	final Set<String> online = new HashSet<>();
	final Map<String, Integer> sessions = new HashMap<>();
	boolean emptyScenes;
	int current;
	String session, setCookie;

	CloudServer() throws IOException {
		cat = JSON.parseObject(new String(Files.readAllBytes(DATA.resolve("catalog.json")), UTF_8));
		upgrade = cat.getJSONObject("upgrade");
		for (Object a : cat.getJSONArray("accounts")) {
			JSONObject u = (JSONObject) ((JSONObject) a).clone();
			u.put("password", md5(md5(u.getString("password"))));
			users.add(u);
			for (Object p : (JSONArray) u.remove("printers")) {
				bind(u.getIntValue("id"), ((JSONObject) p).getString("name")).putAll((JSONObject) p);
			}
		}
		for (Object p : cat.getJSONArray("personal")) {
			personal.add((JSONObject) p);
			gcodes.add(((JSONObject) p).getString("printFilePath"));
		}
		for (Object f : cat.getJSONArray("printFiles")) {
			for (int rate : RATES) {
				gcodes.add(gcodePath((JSONObject) f, rate));
			}
		}
	}

	public static CloudServer start(int port) throws IOException {
		CloudServer s = new CloudServer();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void setUpgrade(String binVersion, boolean force) {
		upgrade.put("binVersion", binVersion);
		upgrade.put("force", force);
	}

	public synchronized void setFail(String pathPrefix) {
		if (pathPrefix == null) {
			fails.clear();
		} else {
			fails.add(pathPrefix);
		}
	}

	public synchronized void setEmptyScenes(boolean empty) {
		emptyScenes = empty;
	}

	public synchronized int addAccount(String userName, String plainPassword) {
		return add(userName, md5(md5(plainPassword))).getIntValue("id");
	}

	public synchronized int bindPrinter(String userName, String printerName) {
		return bind(byName(userName).getIntValue("id"), printerName).getIntValue("printer_id");
	}

	public synchronized void setOnline(String printerName, boolean on) {
		if (on) {
			online.add(printerName);
		} else {
			online.remove(printerName);
		}
	}

	public synchronized JSONObject account(String userName) {
		return byName(userName);
	}

	/** Whether the user holds a session that a login opened and no logout ended. */
	public synchronized boolean hasSession(int userId) {
		return sessions.containsValue(userId);
	}

	public synchronized List<JSONObject> starts() {
		return new ArrayList<>(starts);
	}

	/** The user's mark of a model (praise, favorite), as user/linkmodel/update/ stored it. */
	public synchronized JSONObject markOf(int userId, int modelId) {
		return (JSONObject) mark(userId, modelId).clone();
	}

	synchronized void handle(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath().substring(1);
		Map<String, String> q = form(x.getRequestURI().getRawQuery());
		q.putAll(form(new String(x.getRequestBody().readAllBytes(), UTF_8)));
		Object r = null;
		int code = 500;
		String cookie = x.getRequestHeaders().getFirst("Cookie");
		session = "";
		for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
			session = c.startsWith("session=") ? c.substring(8) : session;
		}
		current = sessions.getOrDefault(session, 0);
		setCookie = null;
		try {
			if (fails.stream().noneMatch(p::startsWith)) {
				r = answer(p, q);
				code = r != null ? 200 : 404;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		byte[] body = r instanceof byte[] ? (byte[]) r : r != null
				? JSON.toJSONString(r, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF_8)
				: ("error " + code).getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", p.endsWith(".png") ? "image/png"
				: r instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
		if (setCookie != null) {
			x.getResponseHeaders().set("Set-Cookie", setCookie);
		}
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	Object answer(String p, Map<String, String> q) throws IOException {
		String[] s = p.split("/");
		switch (p) {
		case "main/system/upgrade/":
			return upgrade;
		case "main/scene/":
			return scenes(0);
		case "main/scene/user/":
			return scenes(num(q, "user_id"));
		case "main/model/printfile/list/":
			return printFiles(num(q, "printer_id"), num(q, "model_id"));
		case "main/printer/controller/realdata/user/":
			return realdata(num(q, "user_id"));
		case "getinfo/":
			return file(q.get("info"));
		case "user/login/": {
			JSONObject u = byName(q.get("userName"));
			if (u == null || !u.getString("password").equals(q.get("password"))) {
				return err(1);
			}
			sessions.put(session = UUID.randomUUID().toString(), u.getIntValue("id"));
			setCookie = "session=" + session + "; Path=/";
			return userJson(u);
		}
		case "user/register/":
			return byName(q.get("userName")) != null ? err(3) : userJson(add(q.get("userName"), q.get("password")));
		case "user/resetpwd/": {
			JSONObject u = byName(q.get("userName"));
			if (u == null) {
				return err(1);
			}
			u.put("password", q.get("password"));
			return userJson(u);
		}
		case "user/resetusername/": {
			JSONObject u = user(num(q, "id"));
			if (byName(q.get("userName")) != null) {
				return err(3);
			}
			if (u == null) {
				return err(1);
			}
			u.put("userName", q.get("userName"));
			return err(0);
		}
		case "user/update/": {
			JSONObject u = user(num(q, "id"));
			if (u == null) {
				return err(1);
			}
			for (String f : new String[] {"nickName", "age", "headIndex"}) {
				if (q.containsKey(f)) {
					u.put(f, f.equals("nickName") ? q.get(f) : num(q, f));
				}
			}
			return userJson(u);
		}
		case "user/logout/":
			if (num(q, "userId") == current) {
				sessions.remove(session);
				setCookie = "session=; Path=/; Expires=Thu, 01-Jan-1970 00:00:10 GMT";
			}
			return err(0);
		case "user/linkmodel/update/": {
			if (user(num(q, "userId")) == null || find(cat.getJSONArray("models"), num(q, "modelId")) == null) {
				return err(1);
			}
			JSONObject mark = marks.computeIfAbsent(num(q, "userId") + "/" + num(q, "modelId"), k -> new JSONObject());
			for (String f : new String[] {"praise", "favorite"}) {
				if (q.containsKey(f)) {
					mark.put(f, num(q, f));
				}
			}
			return err(0);
		}
		case "user/linkmodel/list/":
			return linkModels(num(q, "user_id"), num(q, "type"));
		case "user/linkprinter/bind/":
			return bind(num(q, "userId"), q.get("printerName"));
		case "user/linkprinter/unbind/":
			return err(mine(num(q, "userId")).remove(binding(num(q, "userId"), q.get("printerName"))) ? 0 : 1);
		case "user/linkprinter/update/": {
			boolean done = false;
			for (List<JSONObject> l : bindings.values()) {
				for (JSONObject b : l) {
					if (!b.getString("name").equals(q.get("name"))) {
						continue;
					}
					if (q.containsKey("zvalue")) {
						b.put("zvalue", Float.parseFloat(q.get("zvalue")));
						done = true;
					} else if (l == mine(num(q, "userId"))) {
						b.put("nickName", q.get("nickName"));
						done = true;
					}
				}
			}
			return err(done ? 0 : 1);
		}
		case "user/linkprinter/start/": {
			int uid = num(q, "userId");
			JSONObject b = binding(uid, q.get("printerName"));
			if (b == null) {
				return err(2);
			}
			int time = 0;
			for (Object f : printFiles(b.getIntValue("printer_id"), num(q, "modelId"))) {
				if (((JSONObject) f).getIntValue("rate") == num(q, "modelRate")) {
					time = ((JSONObject) f).getIntValue("timeCount");
				}
			}
			starts.add(o("userId", uid, "printerName", q.get("printerName"), "modelType", num(q, "modelType"),
					"modelId", num(q, "modelId"), "material", q.get("material"), "modelRate", num(q, "modelRate"),
					"color", num(q, "color"), "consumeTime", time));
			return err(0);
		}
		case "user/personal/list/": {
			JSONArray r = new JSONArray();
			for (JSONObject m : personal) {
				if (m.getIntValue("userId") == num(q, "user_id")) {
					r.add(m);
				}
			}
			return r;
		}
		case "user/personal/delete/": {
			JSONObject m = find(personal, num(q, "index"));
			return err(m != null && m.getIntValue("userId") == num(q, "userId") && personal.remove(m) ? 0 : 1);
		}
		}
		if (p.matches("main/scene/\\d+/")) {
			JSONArray sub = cat.getJSONObject("subScenes").getJSONArray(s[2]);
			return sub != null ? sub : new JSONArray();
		}
		if (p.matches("main/model/\\d+/")) {
			return model(Integer.parseInt(s[2]), true);
		}
		if (p.matches("main/printer/\\d+/")) {
			JSONObject t = find(cat.getJSONArray("printers"), Integer.parseInt(s[2]));
			if (t != null) {
				t = (JSONObject) t.clone();
				t.remove("prefix");
				t.remove("z");
			}
			return t;
		}
		if (p.startsWith("images/") && Files.isRegularFile(DATA.resolve(p))) {
			return Files.readAllBytes(DATA.resolve(p));
		}
		if (p.equals(upgrade.getString("upgradeURL"))) {
			return ("PK stand-in APK " + upgrade.getString("binVersion")).getBytes(UTF_8);
		}
		return null;
	}

	JSONArray scenes(int uid) {
		JSONArray r = new JSONArray();
		for (Object o : emptyScenes ? new JSONArray() : cat.getJSONArray("mainScenes")) {
			JSONObject m = (JSONObject) ((JSONObject) o).clone();
			JSONArray who = (JSONArray) m.remove("users");
			if (who == null || who.contains(uid)) {
				r.add(m);
			}
		}
		return r;
	}

	JSONObject model(int id, boolean links) {
		JSONObject m = find(cat.getJSONArray("models"), id);
		if (m == null) {
			return null;
		}
		JSONArray parts = new JSONArray(), linked = new JSONArray(), images = new JSONArray();
		for (Object part : list(m, "parts")) {
			JSONArray a = (JSONArray) part;
			parts.add(o("modelItem", model(a.getIntValue(0), links), "needCount", a.getIntValue(1)));
		}
		for (Object l : links ? list(m, "links") : new JSONArray()) {
			linked.add(model((Integer) l, false));
		}
		for (Object i : m.getJSONArray("images")) {
			images.add(o("imagePath", i, "typeFlag", 0));
		}
		int praise = m.getIntValue("praiseTimes"), favorite = m.getIntValue("favoriteTimes");
		for (Map.Entry<String, JSONObject> e : marks.entrySet()) {
			if (e.getKey().endsWith("/" + id)) {
				praise += e.getValue().getIntValue("praise");
				favorite += e.getValue().getIntValue("favorite");
			}
		}
		JSONObject mark = mark(current, id);
		return o("index", id, "name", m.getString("name"), "price", m.getFloatValue("price"), "remark", m.getString("remark"),
				"hasGroupParts", !parts.isEmpty(), "groupParts", parts, "groupLinks", linked, "images", images,
				"userAction", o("modelId", id, "userId", current, "praise", mark.getIntValue("praise"), "favorite", mark.getIntValue("favorite")),
				"userActionCount", o("praiseTimes", praise, "favoriteTimes", favorite));
	}

	JSONArray linkModels(int uid, int type) {
		JSONArray r = new JSONArray();
		for (Object o : cat.getJSONArray("models")) {
			int id = ((JSONObject) o).getIntValue("index"), printed = 0, time = 0;
			for (JSONObject st : starts) {
				if (st.getIntValue("userId") == uid && st.getIntValue("modelId") == id) {
					printed++;
					time += st.getIntValue("consumeTime");
				}
			}
			if (type == 0 ? mark(uid, id).getIntValue("favorite") == 1 : printed > 0) {
				JSONObject m = model(id, false);
				JSONObject count = m.getJSONObject("userActionCount");
				r.add(o("modelId", id, "modelVersion", 1, "praise", count.get("praiseTimes"), "favorite", count.get("favoriteTimes"),
						"consumeTime", time, "userId", uid, "canPrintTimes", printed, "finishTimes", printed,
						"modelName", m.get("name"), "modelImages", m.get("images")));
			}
		}
		return r;
	}

	JSONArray printFiles(int printer, int model) {
		JSONArray r = new JSONArray();
		for (Object o : cat.getJSONArray("printFiles")) {
			JSONObject f = (JSONObject) o;
			for (int i = 0; f.getIntValue("printer") == printer && f.getIntValue("model") == model && i < RATES.length; i++) {
				r.add(o("version", f.get("version"), "rate", RATES[i], "timeCount", f.getJSONArray("times").get(i),
						"printFilePath", gcodePath(f, RATES[i])));
			}
		}
		return r;
	}

	JSONArray realdata(int uid) {
		JSONArray r = new JSONArray();
		for (JSONObject b : mine(uid)) {
			JSONObject last = new JSONObject();
			for (JSONObject st : starts) {
				if (st.getString("printerName").equals(b.getString("name"))) {
					last = st;
				}
			}
			JSONObject m = find(cat.getJSONArray("models"), last.getIntValue("modelId"));
			m = m != null ? m : find(personal, last.getIntValue("modelId"));
			r.add(o("index", b.get("printer_id"), "name", b.get("name"), "online", online.contains(b.getString("name")),
					"printStatus", last.isEmpty() ? 200 : 204, "printProgress", 0, "modelId", last.getIntValue("modelId"),
					"modelRate", last.getIntValue("modelRate"), "modelType", last.getIntValue("modelType"),
					"material", last.getString("material"), "color", last.getIntValue("color"),
					"modelData", o("modelId", last.getIntValue("modelId"), "name", m != null ? m.getString("name") : "",
							"iconPath", m == null ? "" : m.containsKey("iconPath") ? m.getString("iconPath") : m.getJSONArray("images").getString(0))));
		}
		return r;
	}

	byte[] file(String path) {
		for (Object t : cat.getJSONArray("printers")) {
			JSONObject printer = (JSONObject) t;
			for (Object c : printer.getJSONArray("printerConfig")) {
				JSONObject config = (JSONObject) c;
				if (config.getString("paramsFilePath").equals(path)) {
					byte[] b = (";" + printer.getString("name") + " " + config.getString("material") + " " + config.getString("colorInfo")
							+ " C0" + config.getIntValue("version") + "\n;print parameters\nM106 S255\nM140 S60\nM104 S210\nM109 S210\nG28\nG92 Z"
							+ printer.getString("z") + "\\\nM23 XXXXX\nM24\n").getBytes(UTF_8);
					for (int i = 0; i < b.length; i++) {
						b[i] ^= 0x58;
					}
					return b;
				}
			}
		}
		if (!gcodes.contains(path)) {
			return null;
		}
		StringBuilder g = new StringBuilder("; " + path + "\nG28\n");
		for (int i = 0; g.length() <= 12000; i++) {
			g.append("G1 X").append(i % 120).append(" Y").append(i * 7 % 120).append(" E").append(i).append('\n');
		}
		return g.toString().getBytes(UTF_8);
	}

	JSONObject bind(int uid, String name) {
		JSONObject type = null;
		for (Object t : cat.getJSONArray("printers")) {
			type = name.startsWith(((JSONObject) t).getString("prefix")) ? (JSONObject) t : type;
		}
		if (user(uid) == null || type == null) {
			return o("printer_id", 0, "name", name);
		}
		JSONObject b = binding(uid, name);
		if (b == null) {
			b = o("printer_id", type.getIntValue("index"), "index", mine(uid).size() + 1, "name", name, "nickName", "", "zvalue", 0f);
			mine(uid).add(b);
		}
		return b;
	}

	List<JSONObject> mine(int uid) {
		return bindings.computeIfAbsent(uid, k -> new ArrayList<>());
	}

	JSONObject binding(int uid, String name) {
		for (JSONObject b : mine(uid)) {
			if (b.getString("name").equals(name)) {
				return b;
			}
		}
		return null;
	}

	JSONObject mark(int uid, int model) {
		return marks.getOrDefault(uid + "/" + model, new JSONObject());
	}

	JSONObject add(String userName, String hash) {
		int id = 1;
		for (JSONObject u : users) {
			id = Math.max(id, u.getIntValue("id") + 1);
		}
		JSONObject u = o("id", id, "userName", userName, "password", hash, "nickName", "", "age", 0, "headIndex", 0);
		users.add(u);
		return u;
	}

	JSONObject userJson(JSONObject u) {
		JSONObject r = (JSONObject) u.clone();
		r.remove("password");
		r.put("errorCode", 0);
		r.put("printers", mine(u.getIntValue("id")));
		return r;
	}

	JSONObject user(int id) {
		return find(users, id, "id");
	}

	JSONObject byName(String userName) {
		for (JSONObject u : users) {
			if (u.getString("userName").equals(userName)) {
				return u;
			}
		}
		return null;
	}

	static JSONObject find(List<?> l, int id) {
		return find(l, id, "index");
	}

	static JSONObject find(List<?> l, int id, String key) {
		for (Object o : l) {
			if (((JSONObject) o).getIntValue(key) == id) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	static JSONArray list(JSONObject o, String key) {
		return o.containsKey(key) ? o.getJSONArray(key) : new JSONArray();
	}

	static String gcodePath(JSONObject f, int rate) {
		return "gcode/p" + f.get("printer") + "-m" + f.get("model") + "-" + rate + ".gcode";
	}

	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			j.put((String) kv[i], kv[i + 1]);
		}
		return j;
	}

	static JSONObject err(int code) {
		return o("errorCode", code);
	}

	static int num(Map<String, String> q, String key) {
		return Integer.parseInt(q.get(key));
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return m;
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
