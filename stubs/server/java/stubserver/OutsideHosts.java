/*
 * Replacement for the outside hosts the app calls: YouTube (GData uploads and playlist feeds, get_video_info,
 * video and thumbnail addresses), Flickr (REST methods and staticflickr photos), the account register and
 * forgot-password pages, and the RSS feeds, web pages and terms page that the content names. Replies are
 * computed from the data folder (youtube.json, flickr.json, rss/, pages/, users.json).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class OutsideHosts {

	private final File data;

	OutsideHosts(File data) {
		this.data = data;
	}

	boolean handle(HttpExchange ex, String host, String path) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		String[] parts = path.split("/");
		if (host.equals("gdata.youtube.com") && path.matches("/feeds/api/users/[^/]+/uploads")) {
			uploads(ex, parts[4]);
		} else if (host.equals("gdata.youtube.com") && path.matches("/feeds/api/playlists/[^/]+")) {
			playlist(ex, parts[4], "json".equals(q.get("alt")));
		} else if (host.equals("www.youtube.com") && path.equals("/get_video_info")) {
			videoInfo(ex, q.get("video_id"));
		} else if (host.equals("www.youtube.com") && path.equals("/videoplayback")) {
			JsonObject video = video(q.get("id"));
			StubServer.sendFile(ex, video == null ? null : new File(data, "media/" + video.get("file").getAsString()),
					"17".equals(q.get("itag")) ? "video/3gpp" : "video/mp4");
		} else if (host.equals("i.ytimg.com") && path.startsWith("/vi/") && parts.length == 4) {
			// Every file name under /vi/{id}/ returns the same thumbnail, so default.jpg and
			// hqdefault.jpg do not differ in size as they do on YouTube.
			JsonObject video = video(parts[2]);
			StubServer.sendFile(ex, video == null ? null : new File(data, "images/" + video.get("thumbnail").getAsString()), null);
		} else if (host.equals("api.flickr.com") && path.equals("/services/rest/")) {
			flickr(ex, q);
		} else if (host.matches("farm\\d+\\.staticflickr\\.com") && parts.length == 3) {
			flickrPhoto(ex, host, parts[1], parts[2]);
		} else if (path.equals("/client/account/register") || path.equals("/client/account/forgotpassword")) {
			account(ex, path.endsWith("register"), q);
		} else if (path.startsWith("/rss/") && path.endsWith(".xml") && parts.length == 3) {
			rss(ex, new File(data, "rss/" + parts[2].replace(".xml", ".json")));
		} else if (path.equals("/terms") || path.startsWith("/pages/") && parts.length == 3) {
			StubServer.sendFile(ex, new File(data, "pages/" + (parts.length == 3 ? parts[2] : "terms.html")), "text/html; charset=utf-8");
		} else {
			return false;
		}
		return true;
	}

	// GData v2 uploads feed, alt=jsonc
	private void uploads(HttpExchange ex, String user) throws IOException {
		JsonObject channel = null;
		for (JsonElement c : youtube().getAsJsonArray("channels")) {
			if (c.getAsJsonObject().get("user").getAsString().equalsIgnoreCase(user)) {
				channel = c.getAsJsonObject();
			}
		}
		// The reply is always jsonc-shaped, whatever alt the request gives.
		JsonObject o = new JsonObject();
		o.addProperty("apiVersion", "2.1");
		if (channel == null) {
			JsonObject error = new JsonObject();
			error.addProperty("code", 404);
			error.addProperty("message", "User not found");
			o.add("error", error);
			StubServer.sendJson(ex, 404, o);
			return;
		}
		JsonArray items = new JsonArray();
		for (JsonElement v : channel.getAsJsonArray("videos")) {
			String id = v.getAsJsonObject().get("id").getAsString();
			JsonObject item = new JsonObject();
			item.addProperty("id", id);
			item.addProperty("uploader", channel.get("user").getAsString());
			item.add("title", v.getAsJsonObject().get("title"));
			item.add("description", v.getAsJsonObject().get("description"));
			JsonObject thumbnail = new JsonObject();
			thumbnail.addProperty("sqDefault", "http://i.ytimg.com/vi/" + id + "/default.jpg");
			thumbnail.addProperty("hqDefault", "http://i.ytimg.com/vi/" + id + "/hqdefault.jpg");
			item.add("thumbnail", thumbnail);
			JsonObject content = new JsonObject();
			content.addProperty("5", "https://www.youtube.com/v/" + id + "?version=3&f=user_uploads&app=youtube_gdata");
			item.add("content", content);
			items.add(item);
		}
		JsonObject feed = new JsonObject();
		feed.addProperty("totalItems", items.size());
		feed.addProperty("startIndex", 1);
		// itemsPerPage is fixed at 25 but every upload is listed, since GData's start-index and
		// max-results are not honored.
		feed.addProperty("itemsPerPage", 25);
		feed.add("items", items);
		o.add("data", feed);
		StubServer.sendJson(ex, 200, o);
	}

	// GData v2 playlist feed: alt=json, otherwise Atom; entries carry media:group/yt:videoid
	private void playlist(HttpExchange ex, String id, boolean json) throws IOException {
		JsonArray videos = null;
		for (JsonElement p : youtube().getAsJsonArray("playlists")) {
			if (p.getAsJsonObject().get("id").getAsString().equals(id)) {
				videos = p.getAsJsonObject().getAsJsonArray("videos");
			}
		}
		if (videos == null) {
			StubServer.send(ex, 404, "text/plain", ("Playlist not found: " + id).getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonArray entries = new JsonArray();
		StringBuilder atom = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'"
				+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:yt='http://gdata.youtube.com/schemas/2007'>");
		// Entries carry only the video id, unlike GData feeds, which also carry titles and links.
		for (JsonElement v : videos) {
			JsonObject videoId = new JsonObject();
			videoId.add("$t", v);
			JsonObject group = new JsonObject();
			group.add("yt$videoid", videoId);
			JsonObject entry = new JsonObject();
			entry.add("media$group", group);
			entries.add(entry);
			atom.append("<entry><media:group><yt:videoid>").append(v.getAsString()).append("</yt:videoid></media:group></entry>");
		}
		if (json) {
			JsonObject feed = new JsonObject();
			feed.add("entry", entries);
			JsonObject o = new JsonObject();
			o.add("feed", feed);
			StubServer.sendJson(ex, 200, o);
		} else {
			StubServer.send(ex, 200, "application/atom+xml", atom.append("</feed>").toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	// get_video_info: url-encoded fields; url_encoded_fmt_stream_map holds comma-separated url/itag/type entries
	private void videoInfo(HttpExchange ex, String id) throws IOException {
		JsonObject video = video(id);
		String body;
		if (video == null) {
			body = "status=fail&errorcode=100&reason=" + enc("This video does not exist.");
		} else {
			String[][] formats = {{"18", "640x360/9/0/115", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\""},
					{"17", "176x144/99/1/0", "video/3gpp; codecs=\"mp4v.20.3, mp4a.40.2\""}};
			StringBuilder streams = new StringBuilder();
			StringBuilder fmtList = new StringBuilder();
			for (String[] f : formats) {
				streams.append(streams.length() > 0 ? "," : "").append("url=")
						.append(enc("http://www.youtube.com/videoplayback?id=" + id + "&itag=" + f[0]))
						.append("&itag=").append(f[0]).append("&type=").append(enc(f[2]));
				fmtList.append(fmtList.length() > 0 ? "," : "").append(f[0]).append('/').append(f[1]);
			}
			body = "status=ok&video_id=" + enc(id) + "&title=" + enc(video.get("title").getAsString())
					+ "&fmt_list=" + enc(fmtList.toString()) + "&url_encoded_fmt_stream_map=" + enc(streams.toString());
		}
		StubServer.send(ex, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	private void flickr(HttpExchange ex, Map<String, String> q) throws IOException {
		JsonObject flickr = StubServer.readJson(new File(data, "flickr.json")).getAsJsonObject();
		JsonObject user = null;
		for (JsonElement u : flickr.getAsJsonArray("users")) {
			JsonObject candidate = u.getAsJsonObject();
			// Either username or user_id selects the user for both methods, where Flickr's
			// findByUsername reads only username.
			if (candidate.get("username").getAsString().equalsIgnoreCase(String.valueOf(q.get("username")))
					|| candidate.get("nsid").getAsString().equals(q.get("user_id"))) {
				user = candidate;
			}
		}
		JsonObject o = new JsonObject();
		String method = String.valueOf(q.get("method"));
		if (!flickr.getAsJsonArray("apiKeys").contains(new JsonPrimitive(String.valueOf(q.get("api_key"))))) {
			fail(o, 100, "Invalid API Key (Key not found)");
		} else if (!method.equals("flickr.people.findByUsername") && !method.equals("flickr.people.getPublicPhotos")) {
			fail(o, 112, "Method \"" + method + "\" not found");
		} else if (user == null) {
			fail(o, 1, "User not found");
		} else if (method.equals("flickr.people.findByUsername")) {
			JsonObject found = new JsonObject();
			found.add("id", user.get("nsid"));
			found.add("nsid", user.get("nsid"));
			JsonObject username = new JsonObject();
			username.add("_content", user.get("username"));
			found.add("username", username);
			o.add("user", found);
		} else {
			JsonArray photos = new JsonArray();
			for (JsonElement p : user.getAsJsonArray("photos")) {
				JsonObject photo = p.getAsJsonObject().deepCopy();
				photo.remove("image");
				photo.add("owner", user.get("nsid"));
				JsonObject description = new JsonObject();
				description.add("_content", photo.remove("description"));
				if (String.valueOf(q.get("extras")).contains("description")) {
					photo.add("description", description);
				}
				photos.add(photo);
			}
			// Always one page holding all photos; Flickr's page and per_page arguments are
			// ignored.
			JsonObject page = new JsonObject();
			page.addProperty("page", 1);
			page.addProperty("pages", 1);
			page.addProperty("perpage", 100);
			page.addProperty("total", photos.size());
			page.add("photo", photos);
			o.add("photos", page);
		}
		o.addProperty("stat", o.has("code") ? "fail" : "ok");
		StubServer.sendJson(ex, 200, o);
	}

	private static void fail(JsonObject o, int code, String message) {
		o.addProperty("code", code);
		o.addProperty("message", message);
	}

	// http://farm{farm}.staticflickr.com/{server}/{id}_{secret}_{size}.jpg
	private void flickrPhoto(HttpExchange ex, String host, String server, String file) throws IOException {
		// The size suffix after the secret is ignored, so every Flickr size of a photo serves the
		// same image.
		String[] name = file.split("[_.]");
		File image = null;
		for (JsonElement u : StubServer.readJson(new File(data, "flickr.json")).getAsJsonObject().getAsJsonArray("users")) {
			for (JsonElement p : u.getAsJsonObject().getAsJsonArray("photos")) {
				JsonObject photo = p.getAsJsonObject();
				if (host.equals("farm" + photo.get("farm").getAsInt() + ".staticflickr.com") && photo.get("server").getAsString().equals(server)
						&& photo.get("id").getAsString().equals(name[0]) && name.length > 1 && photo.get("secret").getAsString().equals(name[1])) {
					image = new File(data, "images/" + photo.get("image").getAsString());
				}
			}
		}
		StubServer.sendFile(ex, image, "image/jpeg");
	}

	private void account(HttpExchange ex, boolean register, Map<String, String> q) throws IOException {
		JsonObject organisation = StubServer.readJson(new File(data, "users.json")).getAsJsonObject().getAsJsonObject("organisation");
		if (!organisation.get("guid").getAsString().equals(q.get("organizationguid"))) {
			StubServer.send(ex, 404, "text/html", "<html><body><p>Unknown organisation.</p></body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String html = "<html><body><h1>" + (register ? "Register with " : "Reset your password for ")
				+ xml(organisation.get("name").getAsString()) + "</h1><form method='post'>"
				+ "<input type='hidden' name='appscheme' value='" + xml(String.valueOf(q.get("appscheme"))) + "'>"
				+ "<input type='email' name='email'>" + (register ? "<input type='password' name='password'>" : "")
				+ "<button type='submit'>" + (register ? "Register" : "Send reset link") + "</button></form></body></html>";
		StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// RSS 2.0 with a media:thumbnail per item that has one, built from rss/{name}.json
	private void rss(HttpExchange ex, File source) throws IOException {
		if (!source.isFile()) {
			StubServer.sendFile(ex, null, null);
			return;
		}
		JsonObject feed = StubServer.readJson(source).getAsJsonObject();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>");
		element(element(element(xml, feed, "title"), feed, "link"), feed, "description");
		for (JsonElement i : feed.getAsJsonArray("items")) {
			JsonObject item = i.getAsJsonObject();
			xml.append("<item>");
			element(element(element(xml, item, "title"), item, "link"), item, "description");
			if (item.has("thumbnail"))
				xml.append("<media:thumbnail url=\"").append(xml(item.get("thumbnail").getAsString())).append("\"/>");
			xml.append("</item>");
		}
		StubServer.send(ex, 200, "application/rss+xml; charset=utf-8", xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static StringBuilder element(StringBuilder xml, JsonObject o, String name) {
		if (!o.has(name))
			return xml;
		return xml.append('<').append(name).append('>').append(xml(o.get(name).getAsString())).append("</").append(name).append('>');
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String enc(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private JsonObject youtube() throws IOException {
		return StubServer.readJson(new File(data, "youtube.json")).getAsJsonObject();
	}

	private JsonObject video(String id) throws IOException {
		for (JsonElement c : youtube().getAsJsonArray("channels")) {
			for (JsonElement v : c.getAsJsonObject().getAsJsonArray("videos")) {
				if (v.getAsJsonObject().get("id").getAsString().equals(id)) {
					return v.getAsJsonObject();
				}
			}
		}
		return null;
	}
}
