/*
 * Replacement for the app's web service (R.string.wsaddress): tokens, the user's apps, the app keys, content,
 * versions, images, PDF downloads and comments; also the video asset hosts (*.media-host.example). Replies are
 * computed from the data folder, re-read on each request; issued tokens and comments are kept in memory.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class WebService {

	static final String CHOOSER_KEY = "Q/EZHZQUvujPABmdbwsuIw==";
	static final String CHOOSER_IV = "7SS126+3BCn9N/QG8f+M0w==";
	// Content keys whose string values go out encrypted with the app's key
	private static final Set<String> ENCRYPTED = Set.of("tabText", "title", "text", "textHTML", "featuredText",
			"companyName", "houseNumber", "street", "city", "countyState", "postcode", "country", "email",
			"phoneLandline", "phoneMobile", "url", "latitude", "longitude", "webViewURL", "rssFeedURL",
			"youtubeChannel", "flickrUserName", "flickrAPIKey", "flickrAPISecret", "theString", "googleAnalytics");
	private static final String REMOVED = "Comment has been removed";
	private static final DateTimeFormatter ISSUED = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	private static final DateTimeFormatter COMMENT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	private final File data;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final List<JsonObject> comments = new ArrayList<>();
	private int lastCommentId;

	WebService(File data) throws IOException {
		this.data = data;
		for (File app : new File(data, "apps").listFiles()) {
			File seed = new File(app, "comments.json");
			if (seed.exists()) {
				for (JsonElement c : StubServer.readJson(seed).getAsJsonArray()) {
					JsonObject comment = c.getAsJsonObject();
					comment.addProperty("appGuid", app.getName());
					comments.add(comment);
					lastCommentId = Math.max(lastCommentId, comment.get("commentId").getAsInt());
				}
			}
		}
	}

	boolean handle(HttpExchange ex, String host, String path) throws IOException {
		if (host.endsWith(".media-host.example") && path.contains("/videos/") && path.endsWith(".zip")) {
			media(ex, path);
			return true;
		}
		if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
			return false;
		}
		String[] parts = path.split("/");
		switch (path) {
		case "/token":
			token(ex, StubServer.form(StubServer.body(ex)));
			break;
		case "/api/v1.1/access/master":
			master(ex);
			break;
		case "/api/v1.1/access/resendregistrationconfirmationemail":
			resend(ex);
			break;
		case "/api/encryption":
			encryption(ex);
			break;
		case "/api/comments/all":
		case "/api/comments/since":
			listComments(ex, path.endsWith("since"));
			break;
		case "/api/comments/add":
			addComment(ex);
			break;
		case "/api/comments/update":
		case "/api/comments/delete":
			changeComment(ex, path.endsWith("delete"));
			break;
		default:
			if (path.startsWith("/api/v1.2/tabu/app/") && parts.length == 6) {
				content(ex, parts[5]);
			} else if (path.startsWith("/api/tabu/AppVersion/") && parts.length == 5) {
				version(ex, parts[4]);
			} else if (path.startsWith("/api/v1.1/image/") && parts.length == 6) {
				image(ex, parts[4], parts[5]);
			} else if (path.startsWith("/media/") && path.endsWith(".zip")) {
				media(ex, path);
			} else if (path.startsWith("/images/") && parts.length == 3) {
				// App icons are read with URL.getContent(): as a plain stream type that gives an InputStream.
				StubServer.sendFile(ex, new File(data, "images/" + parts[2]), "application/octet-stream");
			} else {
				return false;
			}
		}
		return true;
	}

	// POST /token: the password grant
	private void token(HttpExchange ex, Map<String, String> form) throws IOException {
		JsonObject user = user(form.get("username"));
		if (!"password".equals(form.get("grant_type"))) {
			JsonObject error = new JsonObject();
			error.addProperty("error", "unsupported_grant_type");
			StubServer.sendJson(ex, 400, error);
		} else if (user == null) {
			JsonObject error = new JsonObject();
			error.addProperty("error", "invalid_grant");
			StubServer.sendJson(ex, 400, error);
		} else if (!user.get("password").getAsString().equals(form.get("password"))) {
			sendStatus(ex, 403, 0, "The user name or password is incorrect.");
		} else if (!user.get("confirmed").getAsBoolean()) {
			sendStatus(ex, 403, 1, "Please confirm your e-mail address before you log in.");
		} else {
			String token = UUID.randomUUID().toString();
			tokens.put(token, user.get("username").getAsString());
			JsonObject o = new JsonObject();
			o.addProperty("access_token", token);
			o.addProperty("token_type", "bearer");
			o.addProperty("userName", user.get("username").getAsString());
			o.addProperty(".issued", ISSUED.format(ZonedDateTime.now(ZoneOffset.UTC)));
			StubServer.sendJson(ex, 200, o);
		}
	}

	// POST master: the token's user's apps
	private void master(HttpExchange ex) throws IOException {
		String username = authorised(ex);
		if (username == null) {
			return;
		}
		JsonArray infos = new JsonArray();
		for (JsonElement guid : user(username).getAsJsonArray("apps")) {
			JsonObject app = app(guid.getAsString());
			JsonObject info = new JsonObject();
			info.addProperty("name", chooser(app.get("name").getAsString()));
			info.addProperty("appGUID", chooser(guid.getAsString()));
			info.addProperty("appIcon", chooser(app.get("icon").getAsString()));
			info.addProperty("versionNumber", content(guid.getAsString()).get("versionNumber").getAsString());
			infos.add(info);
		}
		JsonObject o = new JsonObject();
		o.add("appInfos", infos);
		StubServer.sendJson(ex, 200, o);
	}

	private void resend(HttpExchange ex) throws IOException {
		JsonObject user = user(JsonParser.parseString(StubServer.body(ex)).getAsJsonObject().get("email").getAsString());
		if (user == null) {
			sendStatus(ex, 404, 0, "No account uses this e-mail address.");
		} else if (user.get("confirmed").getAsBoolean()) {
			sendStatus(ex, 400, 0, "This e-mail address is already confirmed.");
		} else {
			sendStatus(ex, 200, 0, "A confirmation e-mail has been sent to " + user.get("username").getAsString() + ".");
		}
	}

	// POST /api/encryption: the app's key and IV under the chooser key ("" for an app without encryption)
	private void encryption(HttpExchange ex) throws IOException {
		String guid = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject().get("appGuid").getAsString();
		if (appUser(ex, guid) == null) {
			return;
		}
		JsonObject app = app(guid);
		JsonObject o = new JsonObject();
		o.addProperty("key", chooser(app.get("key").getAsString()));
		o.addProperty("iv", chooser(app.get("iv").getAsString()));
		StubServer.sendJson(ex, 200, o);
	}

	private void content(HttpExchange ex, String guid) throws IOException {
		if (appUser(ex, guid) == null) {
			return;
		}
		JsonObject content = content(guid);
		encryptFields(content, app(guid));
		StubServer.sendJson(ex, 200, content);
	}

	private void version(HttpExchange ex, String guid) throws IOException {
		if (!new File(data, "apps/" + guid).isDirectory()) {
			sendStatus(ex, 404, 0, "No app " + guid);
			return;
		}
		JsonObject content = content(guid);
		JsonObject o = new JsonObject();
		o.add("appVersion", content.get("versionNumber"));
		o.add("encryptVersion", content.get("encryptVersion"));
		StubServer.sendJson(ex, 200, o);
	}

	private void image(HttpExchange ex, String guid, String name) throws IOException {
		if (appUser(ex, guid) != null) {
			StubServer.sendFile(ex, StubServer.find(new File(data, "images"), name), null);
		}
	}

	// PDF (/media/{name}.zip) and video ({asset host}/.../videos/{name}.zip): a zip of the encrypted base64 file
	private void media(HttpExchange ex, String path) throws IOException {
		String username = authorised(ex);
		if (username == null) {
			return;
		}
		String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".zip".length());
		File file = StubServer.find(new File(data, "media"), name);
		JsonObject app = null;
		for (JsonElement guid : user(username).getAsJsonArray("apps")) {
			if (app == null && namesMedia(content(guid.getAsString()), name)) {
				app = app(guid.getAsString());
			}
		}
		if (file == null || app == null) {
			sendStatus(ex, 404, 0, "No media " + name);
			return;
		}
		String text = encryptFor(app, Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(name + ".txt"));
			out.write(text.getBytes(StandardCharsets.US_ASCII));
		}
		StubServer.send(ex, 200, "application/zip", zip.toByteArray());
	}

	private synchronized void listComments(HttpExchange ex, boolean since) throws IOException {
		if (authorised(ex) == null) {
			return;
		}
		Map<String, String> q = StubServer.query(ex);
		String date = since ? q.get("date") : "";
		JsonArray list = new JsonArray();
		for (JsonObject c : comments) {
			if (c.get("appGuid").getAsString().equals(q.get("appGuid")) && c.get("itemID").getAsString().equals(q.get("itemId"))
					&& c.get("dateUpdated").getAsString().compareTo(date) > 0) {
				list.add(out(c));
			}
		}
		StubServer.sendJson(ex, 200, list);
	}

	private synchronized void addComment(HttpExchange ex) throws IOException {
		if (authorised(ex) == null) {
			return;
		}
		JsonObject body = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
		String guid = body.get("appGuid").getAsString();
		JsonObject app = app(guid);
		String username = credentials(ex, body, app);
		if (username == null) {
			return;
		}
		String now = COMMENT_DATE.format(ZonedDateTime.now(ZoneOffset.UTC));
		JsonObject c = new JsonObject();
		c.addProperty("commentId", ++lastCommentId);
		c.addProperty("itemID", body.get("itemId").getAsLong());
		c.addProperty("username", username);
		c.addProperty("comment", decryptFor(app, body.get("comment").getAsString()));
		c.addProperty("dateCreated", now);
		c.addProperty("dateUpdated", now);
		c.addProperty("image", body.get("image").getAsString());
		c.addProperty("appGuid", guid);
		comments.add(c);
		StubServer.sendJson(ex, 200, out(c));
	}

	// PUT update / DELETE delete: no bearer, the encrypted credentials must name the comment's owner
	private synchronized void changeComment(HttpExchange ex, boolean delete) throws IOException {
		JsonObject body = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
		String guid = body.get("appGuid").getAsString();
		JsonObject app = app(guid);
		String username = credentials(ex, body, app);
		if (username == null) {
			return;
		}
		JsonObject comment = null;
		for (JsonObject c : comments) {
			if (c.get("appGuid").getAsString().equals(guid) && c.get("commentId").getAsInt() == body.get("commentId").getAsInt()) {
				comment = c;
			}
		}
		if (comment == null) {
			sendStatus(ex, 404, 0, "No such comment.");
		} else if (!comment.get("username").getAsString().equalsIgnoreCase(username)) {
			sendStatus(ex, 403, 0, "Only the author may change this comment.");
		} else {
			comment.addProperty("comment", delete ? REMOVED : decryptFor(app, body.get("comment").getAsString()));
			comment.addProperty("image", delete ? "" : body.get("image").getAsString());
			comment.addProperty("dateUpdated", COMMENT_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
			StubServer.sendJson(ex, 200, out(comment));
		}
	}

	private JsonObject out(JsonObject c) throws IOException {
		JsonObject app = app(c.get("appGuid").getAsString());
		JsonObject o = c.deepCopy();
		o.remove("appGuid");
		o.addProperty("username", encryptFor(app, c.get("username").getAsString()));
		if (!REMOVED.equals(c.get("comment").getAsString())) {
			o.addProperty("comment", encryptFor(app, c.get("comment").getAsString()));
		}
		return o;
	}

	/** The user named by the body's encrypted username and password, or null after a 403. */
	private String credentials(HttpExchange ex, JsonObject body, JsonObject app) throws IOException {
		JsonObject user = user(decryptFor(app, body.get("username").getAsString()));
		if (user == null || !user.get("password").getAsString().equals(decryptFor(app, body.get("password").getAsString()))) {
			sendStatus(ex, 403, 0, "The user name or password is incorrect.");
			return null;
		}
		return user.get("username").getAsString();
	}

	private String bearerUser(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.toLowerCase().startsWith("bearer ")) {
			return null;
		}
		return tokens.get(header.substring("bearer ".length()).trim());
	}

	/** The token's user, or null after a 401. */
	private String authorised(HttpExchange ex) throws IOException {
		String username = bearerUser(ex);
		if (username == null) {
			JsonObject o = new JsonObject();
			o.addProperty("Message", "Authorization has been denied for this request.");
			StubServer.sendJson(ex, 401, o);
		}
		return username;
	}

	/** The token's user if the app is theirs ("" for a public app read without a token), or null after a 401, 403 or 404. */
	private String appUser(HttpExchange ex, String guid) throws IOException {
		if (bearerUser(ex) == null && new File(data, "apps/" + guid).isDirectory() && app(guid).has("public")) {
			return "";
		}
		String username = authorised(ex);
		if (username == null) {
			return null;
		}
		if (!new File(data, "apps/" + guid).isDirectory()) {
			sendStatus(ex, 404, 0, "No app " + guid);
			return null;
		}
		for (JsonElement g : user(username).getAsJsonArray("apps")) {
			if (g.getAsString().equals(guid)) {
				return username;
			}
		}
		sendStatus(ex, 403, 0, "This app is not available to " + username + ".");
		return null;
	}

	private static void sendStatus(HttpExchange ex, int status, int code, String message) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("StatusCode", code);
		o.addProperty("Message", message);
		StubServer.sendJson(ex, status, o);
	}

	private JsonObject user(String username) throws IOException {
		for (JsonElement u : StubServer.readJson(new File(data, "users.json")).getAsJsonObject().getAsJsonArray("users")) {
			if (u.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username)) {
				return u.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject app(String guid) throws IOException {
		return StubServer.readJson(new File(data, "apps/" + guid + "/app.json")).getAsJsonObject();
	}

	private JsonObject content(String guid) throws IOException {
		return StubServer.readJson(new File(data, "apps/" + guid + "/content.json")).getAsJsonObject();
	}

	/** Whether the content holds a media object (PDF or video) with this name. */
	private static boolean namesMedia(JsonElement e, String name) {
		if (e.isJsonArray()) {
			for (JsonElement child : e.getAsJsonArray()) {
				if (namesMedia(child, name)) {
					return true;
				}
			}
		} else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			if (o.has("originalName") && name.equals(o.get("name").getAsString())) {
				return true;
			}
			for (Map.Entry<String, JsonElement> field : o.entrySet()) {
				if (namesMedia(field.getValue(), name)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void encryptFields(JsonElement e, JsonObject app) {
		if (e.isJsonArray()) {
			for (JsonElement child : e.getAsJsonArray()) {
				encryptFields(child, app);
			}
		} else if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
				JsonElement value = field.getValue();
				if (ENCRYPTED.contains(field.getKey()) && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
					field.setValue(new JsonPrimitive(encryptFor(app, value.getAsString())));
				} else {
					encryptFields(value, app);
				}
			}
		}
	}

	/** Text under the app's key; unchanged for an app without encryption, and "" stays "". */
	private static String encryptFor(JsonObject app, String text) {
		String key = app.get("key").getAsString();
		return key.isEmpty() || text.isEmpty() ? text : aes(Cipher.ENCRYPT_MODE, key, app.get("iv").getAsString(), text);
	}

	private static String decryptFor(JsonObject app, String text) {
		String key = app.get("key").getAsString();
		return key.isEmpty() || text.isEmpty() ? text : aes(Cipher.DECRYPT_MODE, key, app.get("iv").getAsString(), text);
	}

	private static String chooser(String text) {
		return aes(Cipher.ENCRYPT_MODE, CHOOSER_KEY, CHOOSER_IV, text);
	}

	/** AES-CBC with PKCS#5 padding; base64 text out when encrypting, base64 text (line breaks allowed) in when decrypting. */
	static String aes(int mode, String key, String iv, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
					new IvParameterSpec(Arrays.copyOf(Base64.getDecoder().decode(iv), 16)));
			if (mode == Cipher.ENCRYPT_MODE) {
				return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			}
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
