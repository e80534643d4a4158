/*
 * Stand-in for the app's backend: the REST service under {root} = http://127.0.0.1:PORT/service
 * (VServer.getUrlRoot), its static files and downloads, push registration (ServerUtilities), and the
 * geo-location service behind GeoLocalAPI ({root}/geolocal). Written from the app's callers
 * (shared/inventory/api.md): no canned answers, every reply is computed from what it was sent,
 * the seed (stubs/server/seed.json) and the newer content database it offers.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Start with {@link #start()}; {@link #root()} gives the value for the app's setting
 * (-Dvojo.server=...). Files are read relative to the project root, or to the system property
 * stubserver.base when it is set.
 */
public class StubServer {

	private static final File BASE = new File(System.getProperty("stubserver.base", "."));
	private static final String PREFIX = "/service";
	private static final int PAGE = 20;

	private final HttpServer http;
	private final ExecutorService pool;
	private final File dataDir;
	private final String root;
	private final List<Object[]> routes = new ArrayList<Object[]>();

	// content, from the bundled database
	private final List<String> ways = new ArrayList<String>();
	private final Map<String, JSONObject> stages = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> pois = new LinkedHashMap<String, JSONObject>();

	// what the app sends
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	private final Map<String, String> pushIds = new HashMap<String, String>();
	private final Map<String, byte[]> statics = new HashMap<String, byte[]>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final Map<String, Map<String, Long>> delivered = new HashMap<String, Map<String, Long>>();
	private final List<JSONObject> checkins = new ArrayList<JSONObject>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	private final Map<String, Set<String>> commentLikes = new HashMap<String, Set<String>>();
	private final Map<String, Map<String, Integer>> votes = new HashMap<String, Map<String, Integer>>();
	private final Map<String, JSONObject> promos = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> trips = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> tracks = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> positions = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> fences = new ArrayList<JSONObject>();

	private final long startSeconds = System.currentTimeMillis() / 1000;
	private long seq = 0;
	private long lastTick = 0;

	private interface Handler {
		Object go(Matcher m, Req r) throws Exception;
	}

	private static class Req {
		String method;
		Map<String, List<String>> query = new HashMap<String, List<String>>();
		JSONObject in = new JSONObject();
		String contentType;
		byte[] body;
	}

	/** A reply that is not a JSON body with status 200. */
	private static class Resp {
		final int status;
		final String type;
		final byte[] bytes;

		Resp(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	public static StubServer start() throws IOException {
		return start(new File(BASE, "stubs/server/data"));
	}

	/**
	 * @param dataDir the folder holding the newer content databases (vojo_LANG.db) and the map files
	 * (w{wayId}.map), served under /static
	 */
	public static StubServer start(File dataDir) throws IOException {
		StubServer s = new StubServer(dataDir);
		s.http.start();
		return s;
	}

	private StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		root = "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
		routes();
		try {
			loadContent(new File(dataDir, "vojo_en.db"));
			seed(new JSONObject(new String(Files.readAllBytes(new File(BASE, "stubs/server/seed.json").toPath()), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext(PREFIX, this::exchange);
	}

	public String root() {
		return root;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start();
		System.out.println(s.root());
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ routes

	private void route(String method, String regex, Handler h) {
		routes.add(new Object[] { method, Pattern.compile(regex), h });
	}

	private void routes() {
		route("GET", "/db/version", (m, r) -> dbVersion(r.in.optString("l")));
		route("POST", "/users/login", (m, r) -> login(r.in));
		route("GET", "/users/([^/]*)", (m, r) -> userReply(m.group(1)));
		route("GET", "/users/([^/]*)/summary", (m, r) -> summary(m.group(1)));
		route("GET", "/users/([^/]*)/cover", (m, r) -> ok().put("fbid", user(m.group(1)) == null ? "" : user(m.group(1)).optString("facebookId")));
		route("GET", "/users/([^/]*)/avatar", (m, r) -> png(100, 100, m.group(1)));
		route("GET", "/users/([^/]*)/friends", (m, r) -> ok().put("friends", friendList(m.group(1))));
		route("POST", "/users/([^/]*)/(follow|unfollow)/([^/]*)", (m, r) -> follow(m.group(1), m.group(3), m.group(2).equals("follow")));
		route("GET", "/users/([^/]*)/images", (m, r) -> images(m.group(1), r.in.optInt("skip")));
		route("GET", "/users/([^/]*)/checkins", (m, r) -> userCheckins(m.group(1), r.in.optInt("skip")));
		route("GET", "/users/([^/]*)/promos", (m, r) -> userPromos(Long.parseLong(r.in.optString("lastUpdate", "0"))));
		route("GET", "/users/([^/]*)/tracks", (m, r) -> userTracks(m.group(1), r.in.optBoolean("all")));
		route("GET", "/users/([^/]*)/trips", (m, r) -> userTrips(m.group(1)));
		route("POST", "/users/([^/]*)/trip", (m, r) -> newTrip(m.group(1), r.in));
		route("GET", "/users/([^/]*)/trip/([^/]*)/stages", (m, r) -> tripStages(m.group(2)));
		route("DELETE", "/users/([^/]*)/trip/([^/]*)", (m, r) -> ok().put("deleted", trips.remove(m.group(2)) != null));
		route("POST", "/users/([^/]*)/trip/([^/]*)/stage", (m, r) -> newTrack(m.group(1), m.group(2), r.in));
		route("POST", "/users/([^/]*)/position", (m, r) -> {
			savePosition(m.group(1), r.in, r.in.optBoolean("visible"));
			return ok();
		});
		route("GET", "/messages/get/([^/]*)", (m, r) -> inbox(m.group(1), r.in.optLong("lastUpdate")));
		route("GET", "/messages/geo/list", (m, r) -> geoMessages(r));
		route("POST", "/messages/sendd", (m, r) -> send(r.in));
		route("POST", "/messages/upload", (m, r) -> upload(r));
		route("GET", "/poi/within", (m, r) -> within(r.in));
		route("GET", "/poi/([^/]+)", (m, r) -> poi(to24(m.group(1)), r.in));
		route("GET", "/poi/([^/]+)/(image|thumbnail)", (m, r) -> png(m.group(2).equals("image") ? 400 : 64, m.group(2).equals("image") ? 300 : 64, to24(m.group(1))));
		route("GET", "/poi/([^/]+)/images", (m, r) -> poiImages(to24(m.group(1))));
		route("GET", "/poi/([^/]+)/comments", (m, r) -> commentList("poi:" + to24(m.group(1)), r.in.optInt("skip"), r.in.optString("userId")));
		route("POST", "/poi/([^/]+)/comment", (m, r) -> comment("poi:" + to24(m.group(1)), r.in));
		route("POST", "/poi/([^/]+)/(like|dislike)", (m, r) -> ok().put("poi", vote("poi:" + to24(m.group(1)), r.in.optString("userId"), m.group(2))));
		route("POST", "/poi/([^/]+)/(checkin|chekout)", (m, r) -> checkin(to24(m.group(1)), r.in, m.group(2).equals("checkin")));
		route("GET", "/poi/([^/]+)/promo/([^/]+)", (m, r) -> promos.containsKey(m.group(2)) ? ok().put("promo", promos.get(m.group(2))) : error(404));
		route("GET", "/stage/([^/]+)", (m, r) -> stageInfo(stageKey(m.group(1)), r.in.optString("userId"), ok()));
		route("GET", "/stage/([^/]+)/comments", (m, r) -> commentList("stage:" + stageKey(m.group(1)), r.in.optInt("skip"), ""));
		route("POST", "/stage/([^/]+)/comment", (m, r) -> comment("stage:" + stageKey(m.group(1)), r.in));
		route("POST", "/stage/([^/]+)/(like|dislike)", (m, r) -> {
			vote("stage:" + stageKey(m.group(1)), r.in.optString("userId"), m.group(2));
			return stageInfo(stageKey(m.group(1)), r.in.optString("userId"), ok());
		});
		route("POST", "/comment/([^/]+)/like/(true|false)", (m, r) -> likeComment(m.group(1), r.in.optString("userId"), Boolean.parseBoolean(m.group(2))));
		route("GET", "/way/all", (m, r) -> allWays());
		route("GET", "/way/([^/]+)/stages", (m, r) -> wayStages(m.group(1)));
		route("GET", "/geo/lastposition/([^/]*)", (m, r) -> geoLast(m.group(1)));
		route("POST", "/geo/([^/]*)/position", (m, r) -> {
			savePosition(m.group(1), r.in, r.in.optBoolean("public"));
			return ok();
		});
		route("POST", "/devices/register", (m, r) -> register(r.in));
		route("POST", "/devices/unregister", (m, r) -> {
			pushIds.remove(r.in.optString("userId"), r.in.optString("regId"));
			return ok();
		});
		route("GET", "/static/map/w([^/]+)\\.json", (m, r) -> mapDescriptor(m.group(1)));
		route("GET", "/static/(.+)", (m, r) -> staticFile(m.group(1)));
		// geo service: JSON arrays and objects written with decimal coordinates
		route("POST", "/geolocal/position", (m, r) -> "[" + geoObj(savePosition(r.in.optString("userId"), r.in, r.in.optBoolean("visible"))) + "]");
		route("GET", "/geolocal/nearby", (m, r) -> nearby(r.in.optDouble("lat"), r.in.optDouble("lng"), r.in.optDouble("radius"), null));
		route("GET", "/geolocal/last/([^/]*)", (m, r) -> {
			JSONObject p = positions.get(m.group(1));
			return p == null || !p.optBoolean("visible") ? notFound() : "{\"position\":" + geoPoint(p) + "}";
		});
		route("POST", "/geolocal/geofence", (m, r) -> addFence(r.in));
	}

	private void exchange(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			Req r = new Req();
			r.method = ex.getRequestMethod();
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			r.body = ex.getRequestBody().readAllBytes();
			String q = ex.getRequestURI().getRawQuery();
			if (q != null) {
				for (String kv : q.split("&")) {
					if (kv.isEmpty()) continue;
					int i = kv.indexOf('=');
					String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
					String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
					r.query.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
					r.in.put(k, v);
				}
			}
			if (r.body.length > 0 && (r.contentType == null || !r.contentType.startsWith("multipart/"))) {
				r.in = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
			}
			synchronized (this) {
				resp = reply(dispatch(ex.getRequestURI().getPath().substring(PREFIX.length()), r));
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = new Resp(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", resp.type);
		ex.sendResponseHeaders(resp.status, resp.bytes.length == 0 ? -1 : resp.bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(resp.bytes);
		os.close();
	}

	private Object dispatch(String path, Req r) throws Exception {
		for (Object[] route : routes) {
			Matcher m = ((Pattern) route[1]).matcher(path);
			if (route[0].equals(r.method) && m.matches()) return ((Handler) route[2]).go(m, r);
		}
		return notFound();
	}

	private static Resp reply(Object o) {
		if (o instanceof Resp) return (Resp) o;
		return new Resp(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ seed and content

	private void loadContent(File db) throws Exception {
		try (Connection c = open(db); Statement s = c.createStatement()) {
			ResultSet r = s.executeQuery("SELECT _id FROM Way ORDER BY position");
			while (r.next()) ways.add(r.getString(1));
			r = s.executeQuery("SELECT _id, wayId, name, distance FROM Stage ORDER BY wayId, position");
			while (r.next()) {
				stages.put(stageKey(r.getString(1)), new JSONObject().put("_id", r.getString(1)).put("wayId", r.getString(2))
						.put("name", r.getString(3)).put("distance", r.getLong(4)));
			}
			r = s.executeQuery("SELECT id, name, description, address, lat, lng, categoryId, phones, schedules, updated FROM Poi");
			while (r.next()) {
				pois.put(to24(r.getString(1)), new JSONObject().put("_id", r.getString(1)).put("name", r.getString(2))
						.put("description", r.getString(3)).put("address", r.getString(4)).put("lat", r.getDouble(5))
						.put("lng", r.getDouble(6)).put("category", r.getInt(7))
						.put("phones", new JSONArray(r.getString(8) == null ? "[]" : r.getString(8)))
						.put("schedules", new JSONArray(r.getString(9) == null ? "[]" : r.getString(9))).put("updated", r.getLong(10)));
			}
		}
	}

	private static Connection open(File db) throws SQLException, FileNotFoundException {
		if (!db.isFile()) throw new FileNotFoundException(db.getPath());
		SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly(true);
		// the driver is used directly, so no class loader has to see it through DriverManager
		return new JDBC().connect("jdbc:sqlite:" + db.getPath(), config.toProperties());
	}

	/**
	 * Seed: users as the server keeps them, promos (valid for "days" from now, at their POI), placeholder
	 * pictures drawn at start, then "calls" replayed through the API as the app would send them.
	 */
	private void seed(JSONObject seed) throws Exception {
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject u = a.getJSONObject(i).put("creation", date(System.currentTimeMillis()));
			users.put(u.getString("_id"), u.put("lastDate", u.getString("creation")));
		}
		a = seed.getJSONArray("promos");
		for (int i = 0; i < a.length(); i++) {
			JSONObject p = a.getJSONObject(i);
			JSONObject poi = pois.get(to24(p.getString("poi")));
			long now = System.currentTimeMillis();
			p.put("from", date(now - 86400000L)).put("to", date(now + p.getLong("days") * 86400000L))
					.put("toTime", now + p.getLong("days") * 86400000L).put("lat", poi.getDouble("lat")).put("lng", poi.getDouble("lng"))
					.put("updated", tick());
			promos.put(p.getString("_id"), p);
		}
		JSONObject pics = seed.getJSONObject("pictures");
		for (Iterator<String> it = pics.keys(); it.hasNext();) {
			String name = it.next();
			statics.put(name, png(pics.getJSONArray(name).getInt(0), pics.getJSONArray(name).getInt(1), name).bytes);
		}
		a = seed.getJSONArray("calls");
		for (int i = 0; i < a.length(); i++) {
			Req r = new Req();
			r.method = a.getJSONArray(i).getString(0);
			r.in = a.getJSONArray(i).optJSONObject(2) == null ? new JSONObject() : a.getJSONArray(i).getJSONObject(2);
			Resp res = reply(dispatch(a.getJSONArray(i).getString(1), r));
			if (res.status != 200 || new JSONObject(new String(res.bytes, StandardCharsets.UTF_8).replaceFirst("^\\[(.*)\\]$", "$1")).optInt("error") != 0) {
				throw new IOException("seed call " + a.getJSONArray(i) + ": " + new String(res.bytes, StandardCharsets.UTF_8));
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("error", 0);
	}

	private static JSONObject error(int code) throws JSONException {
		return new JSONObject().put("error", code);
	}

	private static Resp notFound() {
		return new Resp(404, "application/json", "{\"error\":404}".getBytes(StandardCharsets.UTF_8));
	}

	private static String to24(String id) {
		while (id.length() < 24) id = "0" + id;
		return id;
	}

	/** Stage ids are plain numbers in the database and padded in paths: "000000000000000000000007" is "7". */
	private static String stageKey(String id) {
		return id.replaceFirst("^0+(?=.)", "");
	}

	/** Always later than the one before, so lastUpdate filters never miss or repeat. */
	private long tick() {
		lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
		return lastTick;
	}

	private String newId() {
		return String.format("%08x%016x", startSeconds, ++seq);
	}

	private static String date(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(ms));
	}

	private JSONObject user(String id) {
		if (users.containsKey(id)) return users.get(id);
		for (JSONObject u : users.values()) {
			if (id.startsWith("fb") && id.substring(2).equals(u.optString("facebookId"))) return u;
		}
		return null;
	}

	private static String md5(File f) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
		return String.format("%032x", new BigInteger(1, d));
	}

	/** A plain one-colour PNG, its colour taken from the name, standing for a picture the app loads. */
	private static Resp png(int w, int h, String name) throws IOException {
		int rgb = 0x404040 | (name.hashCode() & 0xbfbfbf);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < h; y++) {
			z.write(0);
			for (int x = 0; x < w; x++) {
				z.write(rgb >> 16);
				z.write(rgb >> 8);
				z.write(rgb);
			}
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return new Resp(200, "image/png", out.toByteArray());
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** What the app sent, without the common request params. */
	private static JSONObject copy(JSONObject in) throws JSONException {
		JSONObject o = new JSONObject(in.toString());
		o.remove("v");
		o.remove("l");
		o.remove("demo");
		return o;
	}

	private static <T> List<T> page(List<T> list, int skip, int size) {
		return list.subList(Math.min(skip, list.size()), Math.min(skip + size, list.size()));
	}

	// ------------------------------------------------------------------ versions, static files

	private Object dbVersion(String lang) throws Exception {
		File db = new File(dataDir, "vojo_" + lang + ".db");
		if (!db.isFile()) db = new File(dataDir, "vojo_en.db");
		if (!db.isFile()) return error(404);
		long version;
		try (Connection c = open(db); Statement s = c.createStatement()) {
			ResultSet r = s.executeQuery("SELECT value FROM Conf WHERE key='version'");
			version = r.next() ? r.getLong(1) : 0;
		}
		return ok().put("version", version).put("size", db.length()).put("db", root + "/static/" + db.getName()).put("md5", md5(db));
	}

	private Object mapDescriptor(String wayId) throws Exception {
		for (String name : new String[] { "w" + wayId + ".map", "map/w" + wayId + ".map" }) {
			File f = new File(dataDir, name);
			if (f.isFile()) return new JSONObject().put("file", root + "/static/" + name).put("md5", md5(f));
		}
		return notFound();
	}

	private Object staticFile(String name) throws Exception {
		if (statics.containsKey(name)) {
			return new Resp(200, name.endsWith(".png") ? "image/png" : "image/jpeg", statics.get(name));
		}
		File f = new File(dataDir, name);
		if (!name.contains("..") && f.isFile()) return new Resp(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		return new Resp(404, "text/plain", new byte[0]);
	}

	private Object upload(Req r) throws Exception {
		String boundary = r.contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split("\r?\n?--" + Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher file = Pattern.compile("filename=\"[^\"]*?(\\.[A-Za-z0-9]+)?\"").matcher(part.substring(0, Math.max(head, 0)));
			if (head < 0 || !file.find()) continue;
			String name = newId() + (file.group(1) == null ? ".jpg" : file.group(1));
			statics.put(name, part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1));
			return ok().put("filename", name);
		}
		return error(400);
	}

	// ------------------------------------------------------------------ users, friends, devices

	private Object login(JSONObject in) throws Exception {
		JSONObject u = in.optString("facebookId").isEmpty() ? null : user("fb" + in.optString("facebookId"));
		if (u == null) {
			u = new JSONObject().put("_id", newId()).put("creation", date(System.currentTimeMillis()));
			users.put(u.getString("_id"), u);
		}
		for (String k : new String[] { "name", "email", "facebookId", "city", "country" }) u.put(k, in.optString(k));
		return ok().put("user", u.put("status", 1).put("lastDate", date(System.currentTimeMillis())));
	}

	private Object userReply(String id) throws Exception {
		JSONObject u = user(id);
		return u == null ? error(404) : ok().put("user", u);
	}

	private JSONArray friendList(String id) {
		JSONArray a = new JSONArray();
		for (String f : friends.getOrDefault(id, new LinkedHashSet<String>())) {
			if (users.containsKey(f)) a.put(users.get(f));
		}
		return a;
	}

	private Object follow(String uid, String friendId, boolean follow) throws Exception {
		if (user(friendId) == null) return error(404);
		Set<String> set = friends.computeIfAbsent(uid, k -> new LinkedHashSet<String>());
		if (follow) {
			set.add(friendId);
			return ok().put("user", user(friendId));
		}
		set.remove(friendId);
		return ok();
	}

	private Object summary(String id) throws Exception {
		long distance = 0;
		for (JSONObject t : tracks) {
			if (t.getString("userId").equals(id)) distance += t.optLong("distance");
		}
		int trips = 0;
		for (JSONObject t : this.trips.values()) {
			if (t.getString("userId").equals(id)) trips++;
		}
		return ok().put("trips", trips).put("distance", distance).put("images", userImages(id).size())
				.put("friends", friends.getOrDefault(id, new LinkedHashSet<String>()).size());
	}

	/** The pictures a user has sent with check-ins and messages, newest first. */
	private List<String> userImages(String id) {
		List<JSONObject> all = new ArrayList<JSONObject>(checkins);
		all.addAll(messages);
		all.sort((a, b) -> b.optString("date", b.optString("creation")).compareTo(a.optString("date", a.optString("creation"))));
		List<String> list = new ArrayList<String>();
		for (JSONObject o : all) {
			if (o.optString("from").equals(id) && !o.optString("image").isEmpty()) list.add(o.optString("image"));
		}
		return list;
	}

	private Object images(String id, int skip) throws Exception {
		List<String> list = page(userImages(id), skip, PAGE);
		return ok().put("images", new JSONArray(list)).put("lastElement", skip + list.size());
	}

	private Object register(JSONObject in) throws Exception {
		String id = in.optString("userId");
		if (id.isEmpty()) {
			id = newId();
			users.put(id, new JSONObject().put("_id", id).put("name", "").put("status", 0).put("creation", date(System.currentTimeMillis())));
		}
		if (!in.optString("regId").isEmpty()) pushIds.put(id, in.optString("regId"));
		return ok().put("userId", id);
	}

	// ------------------------------------------------------------------ messages

	private Object send(JSONObject in) throws Exception {
		long t = tick();
		JSONObject m = copy(in).put("_id", newId()).put("creation", date(t)).put("time", t);
		messages.add(m);
		return ok().put("message", m);
	}

	/** Messages to the user, and geofenced ones delivered to the user, after lastUpdate. */
	private Object inbox(String uid, long lastUpdate) throws Exception {
		JSONArray out = new JSONArray();
		long last = lastUpdate;
		for (JSONObject m : messages) {
			Long t = m.optBoolean("geofence") ? delivered.getOrDefault(m.getString("_id"), new HashMap<String, Long>()).get(uid)
					: (to(m).contains(uid) ? m.getLong("time") : null);
			if (t != null && t > lastUpdate) {
				out.put(new JSONObject(m.toString()).put("to", uid));
				last = Math.max(last, t);
			}
		}
		return ok().put("messages", out).put("lastUpdate", last);
	}

	private static List<String> to(JSONObject m) {
		List<String> l = new ArrayList<String>();
		JSONArray a = m.optJSONArray("to");
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optString(i));
		return l;
	}

	/** The messages asked for by id; a geofenced one only once a user has been inside its fence. */
	private Object geoMessages(Req r) throws Exception {
		Set<String> ids = new LinkedHashSet<String>();
		for (Map.Entry<String, List<String>> e : r.query.entrySet()) {
			if (!e.getKey().startsWith("messages")) continue;
			for (String v : e.getValue()) {
				for (String id : v.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
					if (!id.isEmpty()) ids.add(id);
				}
			}
		}
		JSONArray out = new JSONArray();
		for (JSONObject m : messages) {
			if (!ids.contains(m.getString("_id"))) continue;
			Map<String, Long> to = delivered.get(m.getString("_id"));
			if (!m.optBoolean("geofence")) out.put(m);
			else if (to != null) out.put(new JSONObject(m.toString()).put("to", new ArrayList<String>(to.keySet()).get(to.size() - 1)));
		}
		return ok().put("messages", out);
	}

	// ------------------------------------------------------------------ POIs, comments, likes, check-ins, promos

	/** Places changed after lastUpdate (seconds) inside the area sent; none without an area. */
	private Object within(JSONObject in) throws Exception {
		String category = in.optString("category");
		JSONArray out = new JSONArray();
		for (Map.Entry<String, JSONObject> e : pois.entrySet()) {
			JSONObject p = e.getValue();
			double lat = p.getDouble("lat"), lng = p.getDouble("lng");
			if (!in.has("minlat") || p.getLong("updated") <= in.optLong("lastUpdate")) continue;
			if (lat <= in.optDouble("minlat") || lat >= in.optDouble("maxlat") || lng <= in.optDouble("minlng") || lng >= in.optDouble("maxlng")) continue;
			if (category.equals("11") ? validPromos(e.getKey()).isEmpty() : !category.isEmpty() && !category.equals(p.optString("category"))) continue;
			out.put(new JSONObject().put("_id", p.getString("_id")).put("lat", lat).put("lng", lng).put("category", p.getInt("category")).put("name", p.getString("name")));
		}
		return ok().put("pois", out);
	}

	private List<JSONObject> validPromos(String poiKey) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : promos.values()) {
			if (to24(p.optString("poi")).equals(poiKey) && p.optLong("toTime") > System.currentTimeMillis()) l.add(p);
		}
		return l;
	}

	private Object poi(String key, JSONObject in) throws Exception {
		JSONObject p = pois.get(key);
		if (p == null) return error(404);
		JSONObject poi = new JSONObject(p.toString()).put("location", new JSONArray().put(p.getDouble("lat")).put(p.getDouble("lng")));
		JSONObject res = ok().put("serverData", poiData(key, in.optString("userId"))).put("poi", poi).put("lastUpdate", tick());
		if (in.optBoolean("promos")) {
			JSONArray newPromos = new JSONArray(), ids = new JSONArray();
			for (JSONObject pr : validPromos(key)) {
				ids.put(pr.getString("_id"));
				if (pr.getLong("updated") > in.optLong("lastUpdate")) newPromos.put(pr);
			}
			res.put("newPromos", newPromos).put("promos", ids);
		}
		return res;
	}

	private JSONObject poiData(String key, String uid) throws Exception {
		JSONObject d = counts("poi:" + key, uid);
		int n = 0, mine = 0;
		Set<String> people = new LinkedHashSet<String>();
		for (int i = checkins.size() - 1; i >= 0; i--) {
			JSONObject c = checkins.get(i);
			if (!c.getString("poiId").equals(key)) continue;
			n++;
			people.add(c.getString("from"));
			if (c.getString("from").equals(uid)) mine++;
		}
		return d.put("checkins", n).put("ucheckin", mine).put("people", new JSONArray(people));
	}

	/** likes, dislikes, comments and the user's vote and last comment on a POI or stage. */
	private JSONObject counts(String target, String uid) throws Exception {
		int likes = 0, dislikes = 0, n = 0;
		for (int v : votes.getOrDefault(target, new HashMap<String, Integer>()).values()) {
			if (v > 0) likes++;
			else dislikes++;
		}
		JSONObject d = new JSONObject();
		for (JSONObject c : comments) {
			if (!c.getString("target").equals(target)) continue;
			n++;
			if (c.getString("from").equals(uid)) d.put("ucomment", c.getString("text"));
		}
		return d.put("likes", likes).put("dislikes", dislikes).put("comments", n)
				.put("ulikes", votes.getOrDefault(target, new HashMap<String, Integer>()).getOrDefault(uid, 0));
	}

	private JSONObject vote(String target, String uid, String what) throws Exception {
		votes.computeIfAbsent(target, k -> new HashMap<String, Integer>()).put(uid, what.equals("like") ? 1 : -1);
		return target.startsWith("poi:") ? poiData(target.substring(4), uid) : counts(target, uid);
	}

	private Object poiImages(String key) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = checkins.size() - 1; i >= 0; i--) {
			JSONObject c = checkins.get(i);
			if (!c.getString("poiId").equals(key) || c.optString("image").isEmpty()) continue;
			out.put(new JSONObject().put("image", c.getString("image")).put("picture", c.getString("image"))
					.put("user", user(c.getString("from")) == null ? "" : user(c.getString("from")).optString("name"))
					.put("site", pois.containsKey(key) ? pois.get(key).getString("name") : ""));
		}
		return ok().put("images", out);
	}

	private Object commentList(String target, int skip, String uid) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : comments) {
			if (c.getString("target").equals(target)) list.add(0, c);
		}
		JSONArray out = new JSONArray();
		for (JSONObject c : page(list, skip, 10)) out.put(commentOut(c, uid));
		return ok().put("comments", out).put("lastElement", skip + out.length());
	}

	private JSONObject commentOut(JSONObject c, String uid) throws Exception {
		Set<String> likes = commentLikes.getOrDefault(c.getString("_id"), new HashSet<String>());
		return new JSONObject(c.toString()).put("nlikes", likes.size()).put("ulikes", likes.contains(uid));
	}

	private Object comment(String target, JSONObject in) throws Exception {
		JSONObject u = user(in.optString("from"));
		JSONObject c = new JSONObject().put("_id", newId()).put("target", target).put("from", in.optString("from"))
				.put("title", in.optString("title")).put("text", in.optString("text"))
				.put("userName", u == null ? "" : u.optString("name")).put("date", date(tick()));
		comments.add(c);
		return ok().put("comment", commentOut(c, in.optString("from")));
	}

	private Object likeComment(String id, String uid, boolean like) throws Exception {
		Set<String> set = commentLikes.computeIfAbsent(id, k -> new HashSet<String>());
		if (like) set.add(uid);
		else set.remove(uid);
		return ok();
	}

	/** A check-in consumes one item of its promo; none left gives error 429. Check-out drops the user's check-ins there. */
	private Object checkin(String key, JSONObject in, boolean checkIn) throws Exception {
		String uid = in.optString("userId");
		if (!checkIn) {
			checkins.removeIf(c -> c.optString("poiId").equals(key) && c.optString("from").equals(uid));
			return ok();
		}
		if (in.has("promo")) {
			JSONObject p = promos.get(in.getString("promo"));
			if (p == null) return error(404);
			if (p.optInt("amount") <= 0) return error(429);
			p.put("amount", p.optInt("amount") - 1).put("updated", tick());
		}
		JSONObject c = new JSONObject().put("_id", newId()).put("poiId", key).put("text", in.optString("text"))
				.put("image", in.optString("image")).put("from", uid).put("promo", in.optString("promo"))
				.put("lat", in.optDouble("lat", 0)).put("lng", in.optDouble("lng", 0)).put("date", date(tick()));
		checkins.add(c);
		return ok().put("checkin", c);
	}

	private Object userCheckins(String id, int skip) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : checkins) {
			if (c.getString("from").equals(id)) list.add(0, c);
		}
		list = page(list, skip, PAGE);
		return ok().put("checkins", new JSONArray(list)).put("lastElement", skip + list.size());
	}

	private Object userPromos(long lastUpdate) throws Exception {
		JSONArray out = new JSONArray();
		long last = lastUpdate;
		for (JSONObject p : promos.values()) {
			if (p.getLong("updated") > lastUpdate && p.getLong("toTime") > System.currentTimeMillis()) {
				out.put(p);
				last = Math.max(last, p.getLong("updated"));
			}
		}
		return ok().put("promos", out).put("lastUpdate", String.valueOf(last));
	}

	// ------------------------------------------------------------------ ways, stages, trips, tracks

	private Object stageInfo(String key, String uid, JSONObject res) throws Exception {
		JSONObject d = counts("stage:" + key, uid);
		int n = 0;
		for (JSONObject t : tracks) {
			if (stageKey(t.optString("stage")).equals(key)) n++;
		}
		if (d.has("ucomment")) res.put("ucomment", d.remove("ucomment"));
		return res.put("stage", d.put("checkins", n));
	}

	private Object allWays() throws Exception {
		JSONArray out = new JSONArray();
		for (String way : ways) {
			int likes = 0, dislikes = 0;
			for (JSONObject s : stages.values()) {
				if (!s.getString("wayId").equals(way)) continue;
				JSONObject d = counts("stage:" + stageKey(s.getString("_id")), "");
				likes += d.getInt("likes");
				dislikes += d.getInt("dislikes");
			}
			out.put(new JSONObject().put("_id", way).put("likes", likes).put("dislikes", dislikes));
		}
		return ok().put("ways", out);
	}

	private Object wayStages(String way) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject s : stages.values()) {
			if (s.getString("wayId").equals(way)) out.put(stageInfo(stageKey(s.getString("_id")), "", new JSONObject().put("_id", s.getString("_id"))));
		}
		return ok().put("stages", out);
	}

	private Object newTrip(String uid, JSONObject in) throws Exception {
		JSONObject t = copy(in).put("_id", in.getString("trip")).put("userId", uid).put("date", date(tick()));
		trips.remove(in.getString("trip"));
		trips.put(in.getString("trip"), t);
		return ok();
	}

	private Object userTrips(String id) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject t : trips.values()) {
			if (!t.getString("userId").equals(id)) continue;
			JSONArray st = t.optJSONArray("stages") == null ? new JSONArray() : t.getJSONArray("stages");
			String first = st.length() == 0 ? "" : st.getJSONObject(0).optString("name");
			String last = st.length() == 0 ? "" : st.getJSONObject(st.length() - 1).optString("name");
			out.put(new JSONObject().put("_id", t.getString("_id")).put("way", t.optString("way")).put("name", t.optString("name"))
					.put("distance", t.optLong("distance")).put("stages", st.length()).put("first", first).put("last", last)
					.put("date", t.getString("date")));
		}
		return ok().put("trips", out);
	}

	private Object tripStages(String tripId) throws Exception {
		JSONObject t = trips.get(tripId);
		if (t == null) return error(404);
		JSONArray out = new JSONArray();
		JSONArray st = t.optJSONArray("stages") == null ? new JSONArray() : t.getJSONArray("stages");
		for (int i = 0; i < st.length(); i++) {
			JSONObject s = st.getJSONObject(i);
			out.put(new JSONObject().put("id", s.optString("id")).put("name", s.optString("name")).put("distane", s.optLong("distance")));
		}
		return ok().put("trip", tripId).put("stages", out);
	}

	private Object newTrack(String uid, String tripId, JSONObject in) throws Exception {
		tracks.add(copy(in).put("_id", tripId).put("userId", uid));
		return ok();
	}

	/** The user's track sections, newest first; with all, one section totalling them. */
	private Object userTracks(String id, boolean all) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject t : tracks) {
			if (t.getString("userId").equals(id)) list.add(0, t);
		}
		if (all && !list.isEmpty()) {
			JSONObject sum = new JSONObject(list.get(0).toString());
			for (String k : new String[] { "distance", "time", "rise", "descend" }) {
				double v = 0;
				for (JSONObject t : list) v += t.optDouble(k, 0);
				sum.put(k, k.equals("distance") || k.equals("time") ? (Object) (long) v : (Object) v);
			}
			for (String k : new String[] { "maxspeed", "maxrise", "mindescend" }) {
				for (JSONObject t : list) {
					double v = t.optDouble(k, 0);
					sum.put(k, k.equals("mindescend") ? Math.min(v, sum.optDouble(k, 0)) : Math.max(v, sum.optDouble(k, 0)));
				}
			}
			list = new ArrayList<JSONObject>();
			list.add(sum);
		}
		return ok().put("tracks", new JSONArray(list));
	}

	// ------------------------------------------------------------------ geo

	private JSONObject savePosition(String uid, JSONObject in, boolean visible) throws Exception {
		JSONObject p = new JSONObject().put("userId", uid).put("lat", in.getDouble("lat")).put("lng", in.getDouble("lng"))
				.put("accuracy", in.optDouble("accuracy", 0)).put("visible", visible).put("time", in.optLong("time", System.currentTimeMillis()));
		positions.put(uid, p);
		for (JSONObject f : fences) deliver(f, p);
		return p;
	}

	/** Delivers a geofenced message to a user whose position is inside its fence (not to its sender; only to its "to" if it has one). */
	private void deliver(JSONObject fence, JSONObject pos) throws Exception {
		for (JSONObject m : messages) {
			if (!m.getString("_id").equals(fence.optString("id"))) continue;
			String uid = pos.getString("userId");
			if (uid.equals(m.optString("from")) || (!to(m).isEmpty() && !to(m).contains(uid))) continue;
			if (distance(fence.getDouble("lat"), fence.getDouble("lng"), pos.getDouble("lat"), pos.getDouble("lng")) > fence.getDouble("radius")) continue;
			delivered.computeIfAbsent(m.getString("_id"), k -> new LinkedHashMap<String, Long>()).putIfAbsent(uid, tick());
		}
	}

	private Object addFence(JSONObject in) throws Exception {
		JSONObject f = new JSONObject().put("id", in.getString("id")).put("lat", in.getDouble("lat")).put("lng", in.getDouble("lng"))
				.put("radius", in.getDouble("radius"));
		fences.add(f);
		for (JSONObject p : positions.values()) deliver(f, p);
		return new JSONArray().put(f);
	}

	/** Metres between two points (haversine). */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** GeoJSON point, [lng, lat], each written with a decimal point so the client reads a Double. */
	private static String geoPoint(JSONObject p) {
		return "{\"location\":{\"type\":\"Point\",\"coordinates\":[" + p.optDouble("lng") + "," + p.optDouble("lat") + "]}}";
	}

	private static String geoObj(JSONObject p) {
		return "{\"obj\":{\"customID\":" + JSONObject.quote(p.optString("userId")) + ",\"position\":" + geoPoint(p)
				+ ",\"visible\":" + p.optBoolean("visible") + ",\"time\":" + p.optLong("time") + "}}";
	}

	/** Visible users within radius metres of the point, as JSON array text. */
	private String nearby(double lat, double lng, double radius, String except) {
		StringBuilder sb = new StringBuilder("[");
		for (JSONObject p : positions.values()) {
			if (!p.optBoolean("visible") || p.optString("userId").equals(except)) continue;
			if (distance(lat, lng, p.optDouble("lat"), p.optDouble("lng")) > radius) continue;
			sb.append(sb.length() > 1 ? "," : "").append(geoObj(p));
		}
		return sb.append("]").toString();
	}

	/** The main server's own geo call: the user's last position and the visible users around it. */
	private Object geoLast(String uid) throws Exception {
		JSONObject p = positions.get(uid);
		if (p == null) return error(404);
		JSONArray near = new JSONArray(nearby(p.getDouble("lat"), p.getDouble("lng"), 50000, uid));
		JSONArray oids = new JSONArray();
		for (int i = 0; i < near.length(); i++) oids.put(near.getJSONObject(i).getJSONObject("obj").getString("customID"));
		return ok().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")).put("oids", oids);
	}
}
