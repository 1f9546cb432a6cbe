/*
 * Stand-in for the app's REST server (Constants.SERVER_URL, .../mobile/ws) and its map tiles host
 * (Constants.TILES_DOWNLOAD, .../maps.zip), which can't be had. Written from what the app's client
 * code sends and reads; it answers from its own data file (stubs/server/data.json, or the file named
 * by the system property navigli.server.data) and keeps uploads, registrations, votes and
 * favourites in memory. Listens on 127.0.0.1 only.
 *
 * Start: java -cp <test class path> stubserver.NavigliServer [port]   (port 8080 by default)
 * and run the app with -Dnavigli.server=http://127.0.0.1:<port>. Tests call NavigliServer.start(0).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigliServer implements HttpHandler {

	private static final String WS = "/mobile/ws/";
	/** Filter enum names that DataService sends, mapped to the values a path holds. */
	private static final Map<String, String> NAVIGLI_FILTERS = Map.of("NaviglioGrande", "NaviglioGrande",
			"NaviglioMartesana", "NaviglioMartesana", "NaviglioPavese", "naviglio-pavese",
			"NaviglioBereguardo", "NaviglioBereguardo", "NaviglioPaderno", "NaviglioPaderno");
	private static final Map<String, String> TYPE_FILTERS = Map.of("PathsLeonardo", "percorsi-di-leonardo",
			"PathsWalk", "a-piedi", "PathsBoat", "in-barca", "PathsBike", "in-bici");

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private HttpServer server;
	private String root;
	private File imageDir;
	private final Map<Long, JSONObject> users = new LinkedHashMap<>();
	private final Map<String, JSONObject> groups = new LinkedHashMap<>();
	private final Map<Long, JSONObject> pois = new LinkedHashMap<>();
	private final Map<Long, JSONObject> paths = new LinkedHashMap<>();
	private final Map<Long, Set<Long>> votes = new HashMap<>();
	private final Map<Long, Set<Long>> favourites = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private long nextImageId = 5000;
	private byte[] mapsZip;
	private String mapsModified;

	public static NavigliServer start(int port) {
		try {
			NavigliServer s = new NavigliServer();
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.root = "http://127.0.0.1:" + s.server.getAddress().getPort();
			s.load(new File(System.getProperty("navigli.server.data", "stubs/server/data.json")));
			s.server.createContext("/", s);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) {
		NavigliServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.root);
	}

	private void load(File file) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		imageDir = new File(file.getParentFile(), "images");
		for (JSONObject u : objects(data.getJSONArray("users"))) {
			users.put(u.getLong("id"), u);
		}
		for (JSONObject g : objects(data.getJSONArray("groups"))) {
			groups.put(g.getString("name"), g);
		}
		for (JSONObject p : objects(data.getJSONArray("pois"))) {
			pois.put(p.getLong("id"), p);
		}
		for (JSONObject p : objects(data.getJSONArray("paths"))) {
			paths.put(p.getLong("id"), p);
			votes.put(p.getLong("id"), ids(p.getJSONArray("votedBy")));
			favourites.put(p.getLong("id"), ids(p.getJSONArray("favouritedBy")));
		}
		// maps.zip holds one tile of Milan in osmdroid's archive layout
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("Mapnik/12/2152/1466.png"));
		zip.write(Files.readAllBytes(new File(imageDir, "tile.png").toPath()));
		zip.close();
		mapsZip = bytes.toByteArray();
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		mapsModified = http.format(dateFormat.parse(data.getString("mapsUpdated")));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.equals("/maps.zip")) {
			ex.getResponseHeaders().add("Last-Modified", mapsModified);
			send(ex, 200, "application/zip", mapsZip);
		} else if (path.startsWith("/images/") && new File(imageDir, name).isFile()) {
			send(ex, 200, URLConnection.guessContentTypeFromName(name), Files.readAllBytes(new File(imageDir, name).toPath()));
		} else if (path.startsWith("/uploads/") && uploads.containsKey(name)) {
			send(ex, 200, URLConnection.guessContentTypeFromName(name), uploads.get(name));
		} else if (path.startsWith(WS)) {
			JSONObject reply;
			try {
				Map<String, String> query = new HashMap<>();
				if (ex.getRequestURI().getRawQuery() != null) {
					for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
						String[] kv = pair.split("=", 2);
						query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
					}
				}
				reply = answer(ex.getRequestMethod(), path.substring(WS.length()).split("/"), query, ex.getRequestBody().readAllBytes());
			} catch (Exception e) {
				reply = err("Errore", "Richiesta non valida: " + e);
			}
			send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private JSONObject answer(String method, String[] op, Map<String, String> q, byte[] body) throws Exception {
		Long userId = q.containsKey("userId") ? Long.valueOf(q.get("userId")) : null;
		switch (op[0]) {
		case "Pois":
			if (op.length == 1) {
				if (q.containsKey("group")) {
					return group(q.get("group"));
				}
				if (!q.containsKey("lat")) {
					return poiList(new ArrayList<>(pois.values()));
				}
				double lat = Double.parseDouble(q.get("lat"));
				double lon = Double.parseDouble(q.get("lon"));
				List<JSONObject> near = new ArrayList<>(pois.values());
				near.sort(Comparator.comparingDouble(p -> distance(lat, lon, p)));
				return paged(poiList(near), "poiList", q);
			} else if (op[1].equals("all")) {
				String since = q.get("lastUpdated");
				List<JSONObject> changed = new ArrayList<>();
				for (JSONObject p : pois.values()) {
					if (since == null || p.getString("lastUpdated").compareTo(since) > 0) {
						changed.add(p);
					}
				}
				return poiList(changed);
			} else if (op[1].equals("group")) {
				return group(op[2]);
			} else if (op.length == 2) {
				JSONObject p = pois.get(Long.valueOf(op[1]));
				return p == null ? err("POI", "POI non trovato: " + op[1])
						: new JSONObject().put("poiContent", poiContent(p)).put("baseUrl", root + "/");
			} else if (op[2].equals("Pictures") && method.equals("POST")) {
				return addPicture(pois.get(Long.valueOf(op[1])), users.get(Long.valueOf(q.get("user_id"))), q.get("image_name"), body);
			} else if (op[2].equals("Pictures") && method.equals("DELETE")) {
				return removePicture(pois.get(Long.valueOf(op[1])), Long.parseLong(op[3]));
			}
			break;
		case "Paths":
			if (op.length == 2) {
				JSONObject p = paths.get(Long.valueOf(op[1]));
				return p == null ? err("Percorso", "Percorso non trovato: " + op[1])
						: new JSONObject().put("pathContent", pathJson(p, userId)).put("baseUrl", root + "/");
			}
			String filter = q.get("filter");
			String text = q.get("searchText");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject p : paths.values()) {
				if (matches(p, filter, userId) && (text == null || p.getString("title").contains(text)
						|| p.getString("description").contains(text))) {
					found.add(p);
				}
			}
			if ("PathsMostVoted".equals(filter)) {
				found.sort(Comparator.comparingInt((JSONObject p) -> votes.get(p.optLong("id")).size()).reversed());
			}
			JSONArray list = new JSONArray();
			for (JSONObject p : found) {
				list.put(pathJson(p, userId));
			}
			return paged(new JSONObject().put("pathList", list).put("baseUrl", root + "/"), "pathList", q);
		case "Users":
			if (op[1].equals("login")) {
				JSONObject form = new JSONObject(new String(body, StandardCharsets.UTF_8));
				JSONObject u = userByEmail(form.optString("email"));
				if (u == null) {
					return err("Login", "Email non registrata");
				}
				return u.getString("password").equals(form.optString("password")) ? user(u) : err("Login", "Password errata");
			} else if (op[1].equals("forgotPassword")) {
				return userByEmail(q.get("email")) == null ? err("Password", "Email non registrata") : new JSONObject();
			} else if (op[1].equals("register")) {
				return register(new JSONObject(new String(body, StandardCharsets.UTF_8)));
			}
			break;
		case "Votes":
		case "Favourites":
			Map<Long, Set<Long>> sets = op[0].equals("Votes") ? votes : favourites;
			JSONObject changes = new JSONObject(new String(body, StandardCharsets.UTF_8));
			for (String key : new String[] {"add", "remove"}) {
				JSONArray ids = changes.optJSONArray(key);
				for (int i = 0; ids != null && i < ids.length(); i++) {
					Set<Long> set = sets.get(ids.getLong(i));
					if (set != null && key.equals("add")) {
						set.add(userId);
					} else if (set != null) {
						set.remove(userId);
					}
				}
			}
			return new JSONObject();
		}
		return err("Errore", "Operazione sconosciuta: " + method + " " + String.join("/", op));
	}

	private JSONObject group(String name) throws Exception {
		JSONObject g = groups.get(name);
		if (g == null) {
			return err("Gruppo", "Gruppo non trovato: " + name);
		}
		boolean events = name.equals("eventi");
		List<JSONObject> members = members(name);
		// the legacy home's Live (vivere) opens the events screen: vivere carries the events' dates too
		List<JSONObject> dated = events || name.equals("vivere") ? members("eventi") : new ArrayList<>();
		String lastUpdated = "";
		for (List<JSONObject> list : List.of(members, dated)) {
			for (JSONObject p : list) {
				lastUpdated = p.getString("lastUpdated").compareTo(lastUpdated) > 0 ? p.getString("lastUpdated") : lastUpdated;
			}
		}
		JSONArray sections = new JSONArray().put(new JSONObject().put("infoTextSection", new JSONObject().put("text", g.getString("text"))));
		if (!dated.isEmpty()) {
			sections.put(new JSONObject().put("dateSection", new JSONObject().put("title", groups.get("eventi").getString("title"))
					.put("items", summaries(dated))));
		}
		sections.put(new JSONObject().put("itemListSection", new JSONObject().put("category", events ? "Eventi" : "Poi")
				.put("title", g.getString("title")).put("itemList", summaries(members))));
		JSONObject content = new JSONObject().put("id", g.getLong("id")).put("title", g.getString("title"))
				.put("lastUpdated", lastUpdated).put("imagePath", "images/" + g.getString("image"))
				.put("description", g.getString("text")).put("category", "").put("map", g.getBoolean("map"))
				.put("events", events).put("images", new JSONArray()).put("sections", sections);
		return new JSONObject().put("poiContent", content).put("baseUrl", root + "/");
	}

	/** The group's POIs: events by start date, the others by title. */
	private List<JSONObject> members(String name) throws Exception {
		List<JSONObject> members = new ArrayList<>();
		for (JSONObject p : pois.values()) {
			if (p.getString("group").equals(name)) {
				members.add(p);
			}
		}
		members.sort(Comparator.comparing(p -> name.equals("eventi") ? p.optString("startDate") : p.optString("title")));
		return members;
	}

	private JSONArray summaries(List<JSONObject> list) throws Exception {
		JSONArray items = new JSONArray();
		for (JSONObject p : list) {
			items.put(summary(p));
		}
		return items;
	}

	private JSONObject summary(JSONObject p) throws Exception {
		JSONObject s = new JSONObject();
		for (String key : new String[] {"id", "title", "lastUpdated", "latitude", "longitude", "typeName", "category",
				"description", "startDate", "endDate"}) {
			s.putOpt(key, p.opt(key));
		}
		return s.put("imagePath", "images/" + p.getString("image")).put("events", p.getString("group").equals("eventi"))
				.putOpt("date", p.opt("startDate"));
	}

	private JSONObject poiContent(JSONObject p) throws Exception {
		JSONArray images = new JSONArray();
		for (JSONObject image : objects(p.getJSONArray("images"))) {
			images.put(image(image));
		}
		JSONArray sections = new JSONArray()
				.put(new JSONObject().put("infoTextSection", new JSONObject().put("text", p.getString("text"))))
				.put(new JSONObject().put("infoListSection", new JSONObject().put("infoList", p.getJSONArray("info"))));
		// the POI's own map shows the content's poiList: here the POI itself
		return summary(p).put("map", p.getBoolean("map")).put("poiUrl", p.getString("poiUrl")).put("images", images)
				.put("sections", sections).put("poiList", new JSONArray().put(summary(p)));
	}

	private JSONObject poiList(List<JSONObject> list) throws Exception {
		return new JSONObject().put("poiList", summaries(list)).put("baseUrl", root + "/");
	}

	/** Keeps one page of the reply's list: page_index counts from 0, max_results items a page. */
	private JSONObject paged(JSONObject reply, String listName, Map<String, String> q) throws Exception {
		int max = Integer.parseInt(q.get("max_results"));
		int page = Integer.parseInt(q.get("page_index"));
		JSONArray all = reply.getJSONArray(listName);
		JSONArray part = new JSONArray();
		for (int i = page * max; i < all.length() && i < (page + 1) * max; i++) {
			part.put(all.get(i));
		}
		return reply.put(listName, part).put("page_index", page).put("max_results", max);
	}

	private boolean matches(JSONObject path, String filter, Long userId) throws Exception {
		if (filter == null || filter.equals("PathsMostVoted")) {
			return true;
		} else if (NAVIGLI_FILTERS.containsKey(filter)) {
			for (int i = 0; i < path.getJSONArray("navigli").length(); i++) {
				if (path.getJSONArray("navigli").getString(i).equals(NAVIGLI_FILTERS.get(filter))) {
					return true;
				}
			}
			return false;
		} else if (TYPE_FILTERS.containsKey(filter)) {
			return TYPE_FILTERS.get(filter).equals(path.getString("pathType"));
		} else if (filter.equals("PathsMine")) {
			return userId != null && userId == path.getLong("authorId");
		} else if (filter.equals("PathsFavourites")) {
			return favourites.get(path.getLong("id")).contains(userId);
		}
		return false;
	}

	private JSONObject pathJson(JSONObject p, Long userId) throws Exception {
		long id = p.getLong("id");
		JSONArray poiList = new JSONArray();
		for (int i = 0; i < p.getJSONArray("pois").length(); i++) {
			poiList.put(summary(pois.get(p.getJSONArray("pois").getLong(i))));
		}
		return new JSONObject().put("id", id).put("title", p.getString("title")).put("description", p.getString("description"))
				.put("pathType", p.getString("pathType")).put("navigli", p.getJSONArray("navigli"))
				.put("author", user(users.get(p.getLong("authorId"))))
				.put("favourite", favourites.get(id).contains(userId) ? 1 : 0).put("favourites", favourites.get(id).size())
				.put("voted", votes.get(id).contains(userId) ? 1 : 0).put("votes", votes.get(id).size())
				.put("imagePath", "images/" + p.getString("image")).put("lastUpdated", p.getString("lastUpdated"))
				.put("poiList", poiList);
	}

	private JSONObject user(JSONObject u) throws Exception {
		return new JSONObject().put("user_id", u.getLong("id"))
				.put("user_thumb", u.has("thumb") ? root + "/images/" + u.getString("thumb") : "")
				.put("user_full_name", u.getString("name") + " " + u.getString("surname")).put("user_job", u.optString("job"));
	}

	private JSONObject userByEmail(String email) throws Exception {
		for (JSONObject u : users.values()) {
			if (u.has("email") && u.getString("email").equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject register(JSONObject form) throws Exception {
		for (String key : new String[] {"name", "surname", "email", "password"}) {
			if (form.optString(key).isEmpty()) {
				return err("Registrazione", "Campo mancante: " + key);
			}
		}
		if (!form.getString("password").equals(form.optString("confirmpassword"))) {
			return err("Registrazione", "Le password non coincidono");
		}
		if (userByEmail(form.getString("email")) != null) {
			return err("Registrazione", "Email gia' registrata");
		}
		long id = 1;
		for (long existing : users.keySet()) {
			id = Math.max(id, existing + 1);
		}
		JSONObject u = new JSONObject().put("id", id).put("email", form.getString("email"))
				.put("password", form.getString("password")).put("name", form.getString("name"))
				.put("surname", form.getString("surname")).put("job", form.optString("job"))
				.put("newsletter", form.optString("newsletter"));
		users.put(id, u);
		return user(u);
	}

	/** The stored image and the reply share one shape: the names under base_url plus the uploader. */
	private JSONObject image(JSONObject image) throws Exception {
		String file = image.optString("file");
		return user(users.get(image.getLong("userId"))).put("image_id", image.getLong("id"))
				.put("base_url", root + "/" + image.optString("dir", "images") + "/")
				.put("thumb_name", image.optString("thumb", file)).put("medium_name", image.optString("medium", file))
				.put("full_name", image.optString("full", file));
	}

	private JSONObject addPicture(JSONObject poi, JSONObject user, String imageName, byte[] body) throws Exception {
		if (poi == null || user == null) {
			return err("Immagine", poi == null ? "POI non trovato" : "Utente non trovato");
		}
		long id = nextImageId++;
		JSONObject image = new JSONObject().put("id", id).put("userId", user.getLong("id")).put("dir", "uploads");
		for (String size : new String[] {"thumb", "medium", "full"}) {
			image.put(size, id + "_" + size + "_" + imageName);
			uploads.put(id + "_" + size + "_" + imageName, body);
		}
		poi.getJSONArray("images").put(image);
		poi.put("lastUpdated", dateFormat.format(new Date()));
		return image(image);
	}

	private JSONObject removePicture(JSONObject poi, long imageId) throws Exception {
		JSONArray images = poi == null ? new JSONArray() : poi.getJSONArray("images");
		for (int i = 0; i < images.length(); i++) {
			if (images.getJSONObject(i).getLong("id") == imageId) {
				JSONObject image = (JSONObject) images.remove(i);
				for (String size : new String[] {"thumb", "medium", "full"}) {
					uploads.remove(image.optString(size));
				}
				poi.put("lastUpdated", dateFormat.format(new Date()));
				return new JSONObject();
			}
		}
		return err("Immagine", "Immagine non trovata: " + imageId);
	}

	private static JSONObject err(String title, String message) {
		try {
			return new JSONObject().put("err", new JSONObject().put("err_title", title).put("err_message", message));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Great-circle distance in metres from (lat, lon) to the POI. */
	private static double distance(double lat, double lon, JSONObject p) {
		double dLat = Math.toRadians(p.optDouble("latitude") - lat);
		double dLon = Math.toRadians(p.optDouble("longitude") - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.optDouble("latitude"))) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static List<JSONObject> objects(JSONArray array) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static Set<Long> ids(JSONArray array) throws Exception {
		Set<Long> set = new HashSet<>();
		for (int i = 0; i < array.length(); i++) {
			set.add(array.getLong(i));
		}
		return set;
	}
}
