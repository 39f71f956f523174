// Stand-in (not app code): the backend and geocoding service the app talks to, see the class comment.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the two outside services the app talks to, neither of which is here: the radio
 * station's backend (members, login, profile and picture, saved places, shares and the news feed,
 * news for the map, traffic cameras and their pictures, LIS emergency sessions) and the geocoding
 * web service (place search by name and reverse geocoding, answered in the geocoding JSON shape
 * over the place list in stubs/places.tsv). It keeps everything in memory, listens on 127.0.0.1
 * only, and starts with a few news items and the cameras but no members.
 *
 * The requests are the ones ApiClientImpl builds (paths /api/... and /maps/geocode); replies have
 * the shapes the app's response classes parse. Tests start it in-process (StubServerRule); main
 * runs it alone on port 8995 (or the port given), the app's default server setting, e.g.
 * java -cp <test-classes>:<test class path> stubs.server.StubServer [PORT]
 * from the project directory (it reads stubs/places.tsv, or the file named by -Dstubs.places).
 */
public class StubServer {

	public static final int DEFAULT_PORT = 8995;
	/** Feed items per page. */
	public static final int PAGE_SIZE = 10;
	static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final HttpServer http;
	private final ExecutorService executor;
	private final String base;
	private final SecureRandom random = new SecureRandom();

	private final List<Member> members = new ArrayList<>();
	private final List<NewsItem> news = new ArrayList<>();
	private final Map<String, StoredFile> files = new HashMap<>();
	private final List<Camera> cameras = new ArrayList<>();
	private final Set<String> aliveCameras = new LinkedHashSet<>();
	private String cameraRevokeKey = "cctv-1";
	private final List<LisRequest> lisRequests = new ArrayList<>();
	private final List<Mail> outbox = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();
	private final List<Place> places;
	private int nextNewsId = 1;

	/** Port 0 takes any free port; see url() for the one taken. */
	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		places = loadPlaces();
		seed();
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
		System.out.println("Stand-in server listening on " + server.url());
	}

	public StubServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** http://127.0.0.1:port, the value for the app's server setting. */
	public String url() {
		return base;
	}

	// ------------------------------------------------------------------ what tests may look at

	public synchronized List<Member> members() {
		return new ArrayList<>(members);
	}

	public synchronized Member member(String username) {
		for (Member m : members) {
			if (m.username.equals(username)) {
				return m;
			}
		}
		return null;
	}

	/** The path of every request received, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	public synchronized List<NewsItem> news() {
		return new ArrayList<>(news);
	}

	public synchronized List<LisRequest> lisRequests() {
		return new ArrayList<>(lisRequests);
	}

	public synchronized List<Mail> outbox() {
		return new ArrayList<>(outbox);
	}

	public synchronized List<Camera> cameras() {
		return new ArrayList<>(cameras);
	}

	public synchronized String cameraRevokeKey() {
		return cameraRevokeKey;
	}

	public synchronized Set<String> aliveCameraRefIds() {
		return new LinkedHashSet<>(aliveCameras);
	}

	/** Adds a member as /api/register does; returns null when the username is taken. */
	public synchronized Member addMember(String username, String password, String firstname, String lastname,
			String email, String mobile) {
		if (member(username) != null) {
			return null;
		}
		Member m = new Member(Integer.toString(members.size() + 1), username);
		m.password = password;
		m.firstname = firstname;
		m.lastname = lastname;
		m.email = email;
		m.mobile = mobile;
		m.trsNumber = String.format(Locale.US, "995%05d", members.size() + 1);
		members.add(m);
		return m;
	}

	/** A camera change: the list gets a new revoke key, so every client reloads it. */
	public synchronized Camera addCamera(String camid, String name, double lat, double lng, String kind, boolean alive) {
		Camera camera = new Camera(cameras.size() + 1, camid, name, lat, lng, kind);
		cameras.add(camera);
		if (alive) {
			aliveCameras.add(camera.refId());
		}
		cameraRevokeKey = "cctv-" + (Integer.parseInt(cameraRevokeKey.substring(5)) + 1);
		return camera;
	}

	// ------------------------------------------------------------------ records

	public static final class Member {
		public final String id;
		public final String username;
		public String password, firstname, lastname, email, mobile, trsNumber, token;
		public String image = "", imageThumb = "";
		/** Saved places as the app last sent them (empty objects for empty slots). */
		public JSONArray poi = new JSONArray();

		Member(String id, String username) {
			this.id = id;
			this.username = username;
		}

		/** The "user" object; the app's User reads these keys. */
		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("id", id).put("username", username).put("firstname", firstname)
					.put("lastname", lastname).put("email", email).put("mobile", mobile)
					.put("image", image).put("image_thumb", imageThumb).put("trs_number", trsNumber);
		}
	}

	public static final class NewsItem {
		public final String id, type, text, author;
		public final long time;
		public final List<String> images = new ArrayList<>(), thumbs = new ArrayList<>();
		public Double lat, lng;
		public String placeName, vdo, vdoThumb;

		NewsItem(String id, String type, String text, String author, long time) {
			this.id = id;
			this.type = type;
			this.text = text;
			this.author = author;
			this.time = time;
		}

		JSONObject toJson(boolean withBody, Double fromLat, Double fromLng) throws JSONException {
			JSONObject o = new JSONObject().put("id", id).put("type", type).put("author", author)
					.put("time", new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(time)));
			if (withBody) {
				o.put("text", text).put("images", new JSONArray(images)).put("images_thumb", new JSONArray(thumbs));
				if (vdo != null) {
					o.put("vdo", vdo).put("vdo_thumb", vdoThumb);
				}
			}
			if (lat != null) {
				JSONObject location = new JSONObject().put("lat", lat).put("lng", lng);
				if (placeName != null) {
					location.put("name", placeName);
				}
				if (fromLat != null && fromLng != null) {
					location.put("distance", Math.round(distanceKm(fromLat, fromLng, lat, lng) * 100) / 100.0);
				}
				o.put("location", location);
			}
			return o;
		}
	}

	public static final class Camera {
		public final int id;
		public final String camid, name, kind;
		public final double lat, lng;

		/** kind: "gif" (an animation), "streaming" (MJPEG) or "snapshot" (a JPEG to reload). */
		Camera(int id, String camid, String name, double lat, double lng, String kind) {
			this.id = id;
			this.camid = camid;
			this.name = name;
			this.lat = lat;
			this.lng = lng;
			this.kind = kind;
		}

		public String refId() {
			return camid + "_" + id;
		}

		JSONObject toJson(String base) throws JSONException {
			String path = base + "/cctv/" + id;
			JSONObject o = new JSONObject().put("id", id).put("camid", camid).put("name", name)
					.put("latitude", lat).put("longitude", lng).put("thumbnail", path + "/thumb.jpg")
					.put("source", "กรุงเทพมหานคร")
					.put("type", kind.equals("streaming") ? "streaming" : "gif")
					.put("image", kind.equals("streaming") ? path + "/mjpeg" : path + "/anim.gif");
			if (kind.equals("snapshot")) {
				o.put("refreshjpg", path + "/snapshot.jpg");
			}
			return o;
		}
	}

	public static final class LisRequest {
		public final String userId, cellId, networkCodeIndex;
		public final double lat, lng;
		public final boolean accepted;

		LisRequest(String userId, String cellId, String networkCodeIndex, double lat, double lng, boolean accepted) {
			this.userId = userId;
			this.cellId = cellId;
			this.networkCodeIndex = networkCodeIndex;
			this.lat = lat;
			this.lng = lng;
			this.accepted = accepted;
		}
	}

	/** A mail the server would have sent. */
	public static final class Mail {
		public final String to, body;

		Mail(String to, String body) {
			this.to = to;
			this.body = body;
		}
	}

	static final class Place {
		final String name, address;
		final double lat, lng;

		Place(String name, String address, double lat, double lng) {
			this.name = name;
			this.address = address;
			this.lat = lat;
			this.lng = lng;
		}

		JSONObject toJson() throws JSONException {
			return new JSONObject().put("formatted_address", name + " " + address).put("geometry",
					new JSONObject().put("location", new JSONObject().put("lat", lat).put("lng", lng)));
		}
	}

	static final class StoredFile {
		final String type;
		final byte[] data;

		StoredFile(String type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	/** A request's parameters (query, form fields) and uploaded parts. */
	static final class Request {
		final Map<String, String> params = new HashMap<>();
		final Map<String, Part> parts = new LinkedHashMap<>();

		String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value.trim();
		}
	}

	static final class Part {
		final String filename;
		final byte[] data;

		Part(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
	}

	// ------------------------------------------------------------------ start-up content

	private List<Place> loadPlaces() throws IOException {
		Path file = Paths.get(System.getProperty("stubs.places", "stubs/places.tsv"));
		if (!Files.exists(file)) {
			file = Paths.get(System.getProperty("user.dir"), "stubs", "places.tsv");
		}
		List<Place> list = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\t");
			list.add(new Place(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3])));
		}
		return list;
	}

	private Place place(String name) {
		for (Place p : places) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		throw new IllegalStateException("No place " + name);
	}

	private void seed() throws IOException {
		String[][] items = {
				{"อนุสาวรีย์ชัยสมรภูมิ", "รถหนาแน่นรอบวงเวียนอนุสาวรีย์ชัยฯ ขาเข้าถนนพญาไท รถเคลื่อนตัวได้ช้า"},
				{"แยกอโศก", "รถเสียขวางช่องทางซ้ายบนถนนสุขุมวิทก่อนถึงแยกอโศก เจ้าหน้าที่กำลังเคลื่อนย้าย"},
				{"แยกราชประสงค์", "มีการจัดกิจกรรมบริเวณแยกราชประสงค์ ปิดช่องทางซ้าย 1 ช่องทาง ถึงเวลา 20.00 น."},
				{"สวนลุมพินี", "ถนนพระรามที่ 4 หน้าสวนลุมพินี รถติดสะสมทั้งสองฝั่ง"},
				{"แยกสาทร-นราธิวาส", "อุบัติเหตุรถจักรยานยนต์ชนกันที่แยกสาทร-นราธิวาส ไม่มีผู้บาดเจ็บสาหัส"},
				{"สถานีรถไฟหัวลำโพง", "ฝนตกหนักบริเวณหัวลำโพง น้ำท่วมขังผิวการจราจร ขับขี่ด้วยความระมัดระวัง"},
				{"สะพานพระราม 8", "สะพานพระราม 8 ขาออกฝั่งธนบุรีรถเคลื่อนตัวได้ดี"},
				{"วงเวียนใหญ่", "ซ่อมผิวถนนรอบวงเวียนใหญ่ ปิดช่องทางขวาช่วงกลางคืน"},
				{"ห้าแยกลาดพร้าว", "ห้าแยกลาดพร้าวรถหนาแน่นช่วงเย็น แนะนำเลี่ยงใช้ถนนวิภาวดีรังสิต"},
				{"แยกพระราม 9", "ถนนพระรามที่ 9 ขาเข้ารถติดต่อเนื่องถึงแยกพระราม 9"},
				{"แยกบางนา", "รถบรรทุกเสียบนทางลงแยกบางนา ใช้ช่องทางขวาแทน"},
				{"ตลาดนัดจตุจักร", "วันหยุดสุดสัปดาห์รถหนาแน่นรอบตลาดนัดจตุจักร ที่จอดรถเต็ม"},
		};
		long now = System.currentTimeMillis();
		for (int i = 0; i < items.length; i++) {
			Place p = place(items[i][0]);
			NewsItem item = new NewsItem(Integer.toString(nextNewsId++), "ข่าวจราจร",
					items[i][1], "ศูนย์ข่าวจราจร", now - (i + 1) * 15L * 60 * 1000);
			item.lat = p.lat;
			item.lng = p.lng;
			item.placeName = p.name;
			if (i % 4 == 0) {
				// A picture of the spot, as the station's cameras would have taken it.
				String path = "/media/news/" + item.id + ".jpg";
				BufferedImage picture = Media.cameraFrame("NEWS-" + item.id, i, i * 3, new Date(item.time));
				files.put(path, new StoredFile("image/jpeg", Media.jpeg(picture)));
				files.put(thumbPath(path), new StoredFile("image/jpeg", Media.jpeg(Media.thumbnail(Media.jpeg(picture), 160))));
				item.images.add(base + path);
				item.thumbs.add(base + thumbPath(path));
			}
			news.add(item);
		}
		Object[][] cams = {
				{"VM01", "อนุสาวรีย์ชัยสมรภูมิ", "gif", true},
				{"ASK02", "แยกอโศก", "streaming", true},
				{"RPS03", "แยกราชประสงค์", "snapshot", true},
				{"STN04", "แยกสาทร-นราธิวาส", "gif", false},
		};
		for (Object[] c : cams) {
			Place p = place((String) c[1]);
			Camera camera = new Camera(cameras.size() + 1, (String) c[0], p.name, p.lat, p.lng, (String) c[2]);
			cameras.add(camera);
			if ((Boolean) c[3]) {
				aliveCameras.add(camera.refId());
			}
		}
	}

	private static String thumbPath(String path) {
		return path.replaceFirst("\\.jpg$", "_thumb.jpg");
	}

	// ------------------------------------------------------------------ dispatch

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		synchronized (this) {
			requests.add(path);
		}
		try {
			if (path.startsWith("/cctv/")) {
				cameraMedia(exchange, path);
				return;
			}
			if (path.startsWith("/media/")) {
				StoredFile file;
				synchronized (this) {
					file = files.get(path);
				}
				if (file == null) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, file.type, file.data);
				}
				return;
			}
			Request request = readRequest(exchange);
			JSONObject reply;
			switch (path) {
				case "/api/login": reply = login(request); break;
				case "/api/register": reply = register(request); break;
				case "/api/forgetpassword": reply = forgetPassword(request); break;
				case "/api/changepassword": reply = changePassword(request); break;
				case "/api/profile": reply = updateProfile(request); break;
				case "/api/poi": reply = savePlaces(request); break;
				case "/api/share": reply = share(request); break;
				case "/api/news": reply = feed(request); break;
				case "/api/newsmap": reply = newsMap(); break;
				case "/api/newsmapdetail": reply = newsDetail(request); break;
				case "/api/cctv": reply = trafficCameras(request); break;
				case "/api/lis": reply = lisSession(request); break;
				case "/maps/geocode": reply = geocode(request); break;
				default:
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
			}
			send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				String error = new JSONObject().put("status", "error").put("message", String.valueOf(e)).toString();
				send(exchange, 500, "application/json; charset=UTF-8", error.getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
				exchange.close();
			}
		}
	}

	private static JSONObject status(boolean ok, String message) throws JSONException {
		return new JSONObject().put("status", ok ? "ok" : "fail").put("message", message);
	}

	// ------------------------------------------------------------------ members

	private synchronized JSONObject login(Request r) throws JSONException {
		Member m = member(r.get("username"));
		if (m == null || !m.password.equals(r.params.get("password"))) {
			return status(false, "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
		}
		m.token = r.get("token");
		return status(true, "เข้าสู่ระบบเรียบร้อย").put("user", m.toJson()).put("poi", m.poi);
	}

	private synchronized JSONObject register(Request r) throws JSONException {
		String[] required = {"username", "password", "firstname", "lastname", "email", "mobile"};
		for (String name : required) {
			if (r.get(name).isEmpty()) {
				return status(false, "กรุณากรอกข้อมูลให้ครบ");
			}
		}
		if (r.params.get("password").length() < 6) {
			return status(false, "รหัสผ่านต้องมีอย่างน้อย 6 ตัวอักษร");
		}
		Member m = addMember(r.get("username"), r.params.get("password"), r.get("firstname"), r.get("lastname"),
				r.get("email"), r.get("mobile"));
		if (m == null) {
			return status(false, "ชื่อผู้ใช้นี้มีผู้ใช้แล้ว");
		}
		return status(true, "สมัครสมาชิกเรียบร้อย").put("user", m.toJson());
	}

	private synchronized JSONObject forgetPassword(Request r) throws JSONException {
		String email = r.get("email");
		for (Member m : members) {
			if (!email.isEmpty() && email.equalsIgnoreCase(m.email)) {
				StringBuilder password = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
				}
				m.password = password.toString();
				// No mail leaves this server: the new password only goes into outbox, where tests
				// read it through outbox().
				outbox.add(new Mail(m.email, "ชื่อผู้ใช้ " + m.username + " รหัสผ่านใหม่ " + m.password));
				return status(true, "ส่งรหัสผ่านใหม่ไปที่ " + m.email + " แล้ว");
			}
		}
		return status(false, "ไม่พบอีเมลนี้ในระบบ");
	}

	private Member memberById(String id) {
		for (Member m : members) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		return null;
	}

	private synchronized JSONObject changePassword(Request r) throws JSONException {
		Member m = memberById(r.get("user_id"));
		if (m == null) {
			return status(false, "ไม่พบผู้ใช้");
		}
		if (!m.password.equals(r.params.get("current_password"))) {
			return status(false, "รหัสผ่านปัจจุบันไม่ถูกต้อง");
		}
		String password = r.params.get("new_password");
		if (password == null || password.length() < 6) {
			return status(false, "รหัสผ่านต้องมีอย่างน้อย 6 ตัวอักษร");
		}
		m.password = password;
		return status(true, "เปลี่ยนรหัสผ่านเรียบร้อย");
	}

	private synchronized JSONObject updateProfile(Request r) throws IOException, JSONException {
		Member m = memberById(r.get("user_id"));
		if (m == null || !m.username.equals(r.get("username"))) {
			return status(false, "ไม่พบผู้ใช้");
		}
		m.firstname = r.get("firstname");
		m.lastname = r.get("lastname");
		m.email = r.get("email");
		m.mobile = r.get("mobile");
		Part picture = r.parts.get("image");
		if (picture != null) {
			BufferedImage thumb = Media.thumbnail(picture.data, 160);
			if (thumb == null) {
				return status(false, "ไฟล์รูปภาพไม่ถูกต้อง");
			}
			// A new name for each upload, so no cached copy of an older picture is shown.
			String path = "/media/profile/" + m.id + "_" + System.nanoTime() + ".jpg";
			files.put(path, new StoredFile("image/jpeg", picture.data));
			files.put(thumbPath(path), new StoredFile("image/jpeg", Media.jpeg(thumb)));
			m.image = base + path;
			m.imageThumb = base + thumbPath(path);
		}
		return status(true, "บันทึกข้อมูลเรียบร้อย").put("user", m.toJson());
	}

	private synchronized JSONObject savePlaces(Request r) throws JSONException {
		Member m = memberById(r.get("user_id"));
		if (m == null) {
			return status(false, "ไม่พบผู้ใช้");
		}
		JSONArray poi;
		try {
			poi = new JSONObject(r.params.get("poi")).getJSONArray("poi");
			for (int i = 0; i < poi.length(); i++) {
				JSONObject place = poi.getJSONObject(i);
				// A filled slot needs its coordinates; an empty slot is an empty object.
				if (place.has("name")) {
					place.getDouble("lat");
					place.getDouble("lng");
				}
			}
		} catch (JSONException | NullPointerException e) {
			return status(false, "ข้อมูลสถานที่ไม่ถูกต้อง");
		}
		m.poi = poi;
		return status(true, "บันทึกสถานที่เรียบร้อย");
	}

	// ------------------------------------------------------------------ news

	private synchronized JSONObject share(Request r) throws IOException, JSONException {
		Member author = member(r.get("author"));
		if (author == null) {
			return status(false, "กรุณาเข้าสู่ระบบก่อนแชร์");
		}
		List<Part> pictures = new ArrayList<>();
		Part video = null;
		for (Map.Entry<String, Part> part : r.parts.entrySet()) {
			if (part.getKey().startsWith("files[")) {
				pictures.add(part.getValue());
			} else if (part.getKey().startsWith("vdofile[")) {
				video = part.getValue();
			}
		}
		if (r.get("message").isEmpty() && pictures.isEmpty() && video == null) {
			return status(false, "ไม่มีข้อความหรือไฟล์ที่จะแชร์");
		}
		NewsItem item = new NewsItem(Integer.toString(nextNewsId++), "ข่าวจากสมาชิก", r.get("message"),
				author.username, System.currentTimeMillis());
		if (!r.get("lat").isEmpty() && !r.get("lng").isEmpty()) {
			item.lat = Double.parseDouble(r.get("lat"));
			item.lng = Double.parseDouble(r.get("lng"));
			item.placeName = r.get("location_name");
		}
		for (int i = 0; i < pictures.size(); i++) {
			BufferedImage thumb = Media.thumbnail(pictures.get(i).data, 200);
			if (thumb == null) {
				return status(false, "ไฟล์รูปภาพไม่ถูกต้อง");
			}
			String path = "/media/share/" + item.id + "_" + i + ".jpg";
			files.put(path, new StoredFile("image/jpeg", pictures.get(i).data));
			files.put(thumbPath(path), new StoredFile("image/jpeg", Media.jpeg(thumb)));
			item.images.add(base + path);
			item.thumbs.add(base + thumbPath(path));
		}
		if (video != null) {
			String name = video.filename == null ? "" : video.filename.toLowerCase(Locale.US);
			String extension = name.endsWith(".3gp") ? "3gp" : "mp4";
			String path = "/media/share/" + item.id + "." + extension;
			files.put(path, new StoredFile(extension.equals("3gp") ? "video/3gpp" : "video/mp4", video.data));
			String thumbPath = "/media/share/" + item.id + "_video.jpg";
			// Uploaded videos are stored as sent and never decoded. Their picture shows only the
			// size in KB, never a frame of the video: 2,560,000 bytes gives "2500 KB".
			files.put(thumbPath, new StoredFile("image/jpeg",
					Media.jpeg(Media.videoPicture(video.data.length / 1024 + " KB"))));
			item.vdo = base + path;
			item.vdoThumb = base + thumbPath;
		}
		news.add(item);
		return status(true, "แชร์เรียบร้อย");
	}

	/** Newest first, only items up to the request's timestamp, PAGE_SIZE from offset. */
	private synchronized JSONObject feed(Request r) throws JSONException {
		long cutoff;
		int offset;
		try {
			cutoff = Long.parseLong(r.get("timestamp"));
			offset = r.get("offset").isEmpty() ? 0 : Integer.parseInt(r.get("offset"));
		} catch (NumberFormatException e) {
			return status(false, "คำขอไม่ถูกต้อง");
		}
		Double lat = number(r.get("lat")), lng = number(r.get("lng"));
		List<NewsItem> visible = new ArrayList<>();
		for (NewsItem item : news) {
			if (item.time <= cutoff) {
				visible.add(item);
			}
		}
		Collections.sort(visible, (a, b) -> a.time != b.time ? Long.compare(b.time, a.time)
				: Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id)));
		JSONArray page = new JSONArray();
		for (int i = offset; i < visible.size() && i < offset + PAGE_SIZE; i++) {
			page.put(visible.get(i).toJson(true, lat, lng));
		}
		return new JSONObject().put("newslist", page).put("end_of_query", offset + PAGE_SIZE >= visible.size());
	}

	/** News that have a place, without their bodies (the app asks for them by id). */
	private synchronized JSONObject newsMap() throws JSONException {
		JSONArray list = new JSONArray();
		for (NewsItem item : news) {
			if (item.lat != null) {
				list.put(item.toJson(false, null, null));
			}
		}
		return new JSONObject().put("newsmap", list);
	}

	private synchronized JSONObject newsDetail(Request r) throws JSONException {
		for (NewsItem item : news) {
			if (item.id.equals(r.get("id"))) {
				return new JSONObject().put("newsmapdetail", item.toJson(true, number(r.get("lat")), number(r.get("lng"))));
			}
		}
		return new JSONObject().put("newsmapdetail", JSONObject.NULL);
	}

	private static Double number(String value) {
		try {
			return value.isEmpty() ? null : Double.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ cameras

	/**
	 * A client whose revoke key is not the current one is told to drop its cache and gets every
	 * camera; a client with the current key keeps its cache and gets no camera data. Both get the
	 * reference ids of the cameras that are working now.
	 */
	private synchronized JSONObject trafficCameras(Request r) throws JSONException {
		if (r.get("version").isEmpty()) {
			return status(false, "ไม่ระบุรุ่นข้อมูล");
		}
		boolean revoke = !cameraRevokeKey.equals(r.get("revoke_key"));
		JSONArray data = new JSONArray();
		if (revoke) {
			for (Camera camera : cameras) {
				data.put(camera.toJson(base));
			}
		}
		return status(true, "").put("alive_num", aliveCameras.size()).put("alive", new JSONArray(aliveCameras))
				.put("cctv_revoke", revoke ? 1 : 0).put("cctv_revoke_key", cameraRevokeKey).put("cctv_data", data);
	}

	private void cameraMedia(HttpExchange exchange, String path) throws IOException {
		String[] p = path.split("/");
		Camera camera = null;
		synchronized (this) {
			for (Camera c : cameras) {
				if (p.length == 4 && Integer.toString(c.id).equals(p[2])) {
					camera = c;
				}
			}
		}
		if (camera == null) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Each request draws a fresh synthetic frame from the clock, one tick per 200 ms, so the
		// picture changes with time and not with any real traffic.
		long tick = System.currentTimeMillis() / 200;
		switch (p[3]) {
			case "snapshot.jpg":
				send(exchange, 200, "image/jpeg", Media.jpeg(Media.cameraFrame(camera.camid, camera.id, tick, new Date())));
				break;
			case "thumb.jpg":
				byte[] frame = Media.jpeg(Media.cameraFrame(camera.camid, camera.id, tick, new Date()));
				send(exchange, 200, "image/jpeg", Media.jpeg(Media.thumbnail(frame, 120)));
				break;
			case "anim.gif":
				// The last few seconds: eight frames half a second apart.
				BufferedImage[] frames = new BufferedImage[8];
				long now = System.currentTimeMillis();
				for (int i = 0; i < frames.length; i++) {
					long at = now - (frames.length - 1 - i) * 500L;
					frames[i] = Media.cameraFrame(camera.camid, camera.id, at / 200, new Date(at));
				}
				send(exchange, 200, "image/gif", Media.animatedGif(frames, 500));
				break;
			case "mjpeg":
				mjpeg(exchange, camera);
				break;
			default:
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Five frames a second for at most a minute, or until the client goes away. */
	private void mjpeg(HttpExchange exchange, Camera camera) throws IOException {
		String boundary = "camframe";
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + boundary);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; i < 300 && !Thread.currentThread().isInterrupted(); i++) {
				byte[] jpeg = Media.jpeg(Media.cameraFrame(camera.camid, camera.id, System.currentTimeMillis() / 200, new Date()));
				out.write(("--" + boundary + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the stream
		}
	}

	// ------------------------------------------------------------------ LIS

	/** Recorded either way; accepted only for the mobile number of a member. */
	private synchronized JSONObject lisSession(Request r) throws JSONException {
		String userId = r.get("user_id");
		boolean known = false;
		for (Member m : members) {
			known |= !userId.isEmpty() && userId.equals(m.mobile);
		}
		Double lat = number(r.get("lat")), lng = number(r.get("lng"));
		lisRequests.add(new LisRequest(userId, r.get("cell_id"), r.get("mnc_index"),
				lat == null ? 0 : lat, lng == null ? 0 : lng, known));
		if (!known) {
			return status(false, userId.isEmpty() ? "ไม่ระบุหมายเลขโทรศัพท์" : "หมายเลขนี้ไม่ได้ลงทะเบียน");
		}
		return status(true, "รับตำแหน่งเรียบร้อย").put("session", Integer.toString(lisRequests.size()));
	}

	// ------------------------------------------------------------------ geocoding

	/**
	 * address=...: places whose name or address holds every word of the query. latlng=lat,lng:
	 * the places within 20 km, nearest first.
	 */
	private JSONObject geocode(Request r) throws JSONException {
		List<Place> found = new ArrayList<>();
		if (!r.get("latlng").isEmpty()) {
			String[] ll = r.get("latlng").split(",");
			Double lat = ll.length == 2 ? number(ll[0].trim()) : null, lng = ll.length == 2 ? number(ll[1].trim()) : null;
			if (lat == null || lng == null) {
				return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
			}
			// Only places from the list file can come back. A point farther than 20 km from all of
			// them gets ZERO_RESULTS with an empty results array.
			for (Place p : places) {
				if (distanceKm(lat, lng, p.lat, p.lng) <= 20) {
					found.add(p);
				}
			}
			found.sort((a, b) -> Double.compare(distanceKm(lat, lng, a.lat, a.lng), distanceKm(lat, lng, b.lat, b.lng)));
		} else {
			String query = r.get("address").toLowerCase(Locale.ROOT);
			if (query.isEmpty()) {
				return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
			}
			// Matching is plain substring search on lowercased text, so word order does not
			// matter. Results come in list-file order, with no ranking as a real geocoder would
			// give.
			for (Place p : places) {
				String text = (p.name + " " + p.address).toLowerCase(Locale.ROOT);
				boolean all = true;
				for (String word : query.split("\\s+")) {
					all &= text.contains(word);
				}
				if (all) {
					found.add(p);
				}
			}
		}
		JSONArray results = new JSONArray();
		for (Place p : found) {
			results.put(p.toJson());
		}
		return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ------------------------------------------------------------------ HTTP plumbing

	private static Request readRequest(HttpExchange exchange) throws IOException {
		Request request = new Request();
		parseForm(exchange.getRequestURI().getRawQuery(), request.params);
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && body.length > 0) {
			if (type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.US_ASCII), request.params);
			} else if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), request);
			}
		}
		return request;
	}

	private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request into) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), partStart);
			if (headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String name = headers.replaceFirst("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
			String filename = headers.matches("(?is).*filename=\"[^\"]*\".*")
					? headers.replaceFirst("(?is).*filename=\"([^\"]*)\".*", "$1") : null;
			if (filename == null) {
				into.params.put(name, new String(data, StandardCharsets.UTF_8));
			} else {
				into.parts.put(name, new Part(filename, data));
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
