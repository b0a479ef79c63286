/*
 * Every engine handler reads and changes the same maps of users, forums, topics, posts and
 * sessions, one request at a time under the server's lock, so a post made through one engine path
 * shows on all five.
 */
package forum;

/*
 * Stand-in forum server. No registry serves the five forum engines that the app reads, so this
 * small server keeps one board (users, forums, topics, posts), read from a plain data file and kept
 * in memory, and serves it under one path per engine (/pun/, /pun2/, /smf/, /phpbb3/, /vb/) in the
 * markup that the app's parsers read. Lists, pages, logins, replies, new topics and edits are
 * answered from the board's state; any other path answers a page with no forum on it.
 *
 * Run: java stubs/forum/ForumServer.java stubs/forum/board.txt 8080
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ForumServer {
	/** Items a list page or posts a topic page holds, small so that a short board spans pages. */
	static final int PAGE = 3;

	static class User { String name, password, title; boolean avatar; }
	static class Forum { int id, parent; String name; }
	static class Topic { int id, forum; String subject; List<Msg> posts = new ArrayList<>(); }
	static class Msg { int id; Topic topic; String author, date, text; }

	/** One request: its engine path, script, parameters (query and form) and logged-in user. */
	static class Req {
		String base, script, sid, user;
		Map<String, String> q = new HashMap<>();
		boolean post;
		String get(String k) { return q.getOrDefault(k, ""); }
		int num(String k, int def) { try { return Integer.parseInt(get(k).split("\\.")[0]); } catch (NumberFormatException e) { return def; } }
	}

	static class Reply {
		int status = 200; String type = "text/html; charset=UTF-8", cookie; byte[] body;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<Integer, Forum> forums = new LinkedHashMap<>();
	final Map<Integer, Topic> topics = new LinkedHashMap<>();
	final Map<Integer, Msg> posts = new LinkedHashMap<>();
	/**
	 * Sessions live only in this map. They never expire, are lost when the process stops, and no
	 * page logs a user out, whereas the real engines keep sessions in their database and offer
	 * logout.
	 */
	final Map<String, String> sessions = new HashMap<>();
	private final String secret = UUID.randomUUID().toString();
	private HttpServer server;

	public ForumServer(Path board) throws IOException {
		Topic t = null;
		for (String line : Files.readAllLines(board, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "user":
				User u = new User(); u.name = f[1]; u.password = f[2]; u.title = f[3]; u.avatar = f[4].equals("yes");
				users.put(u.name, u); break;
			case "forum":
				Forum fo = new Forum(); fo.id = Integer.parseInt(f[1]); fo.parent = Integer.parseInt(f[2]); fo.name = f[3];
				forums.put(fo.id, fo); break;
			case "topic":
				t = topic(Integer.parseInt(f[1]), f[2]); break;
			case "post":
				add(t, f[1], f[2], f[3]); break;
			default:
				throw new IOException("bad line: " + line);
			}
		}
	}

	public static ForumServer start(Path board, int port) throws IOException {
		ForumServer s = new ForumServer(board);
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws IOException {
		ForumServer s = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("forum stand-in on http://localhost:" + s.port() + "/ (pun/ pun2/ smf/ phpbb3/ vb/)");
	}

	/* ---------------------------------------------------------------- board */

	Msg add(Topic t, String author, String date, String text) {
		Msg m = new Msg(); m.id = posts.size() + 1; m.topic = t; m.author = author; m.date = date; m.text = text;
		t.posts.add(m); posts.put(m.id, m);
		return m;
	}

	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

	Topic topic(int forum, String subject) {
		Topic t = new Topic(); t.id = topics.size() + 1; t.forum = forum; t.subject = subject;
		topics.put(t.id, t);
		return t;
	}

	static int last(Topic t) { return lastMsg(t).id; }

	static Msg lastMsg(Topic t) { return t.posts.get(t.posts.size() - 1); }

	/** Every topic, the one with the newest post first. */
	List<Topic> recent() {
		// Lists every topic, whatever the user has read. The real searches behind show_new,
		// unread, newposts and getnew list only topics with posts the user has not yet read.
		return topics.values().stream().sorted(Comparator.comparingInt(ForumServer::last).reversed()).collect(Collectors.toList());
	}

	/** Topics with replies, the most replied first. */
	List<Topic> active() {
		// Has no time window: it keeps any topic with a reply, ordered by reply count. The real
		// show_24h and getdaily searches instead list topics by the time of their last post within
		// a recent period.
		return recent().stream().filter(t -> t.posts.size() > 1)
				.sorted(Comparator.comparingInt((Topic t) -> t.posts.size()).reversed()).collect(Collectors.toList());
	}

	List<Forum> children(int parent) {
		return forums.values().stream().filter(f -> f.parent == parent).collect(Collectors.toList());
	}

	List<Topic> topicsIn(int forum) {
		return recent().stream().filter(t -> t.forum == forum).collect(Collectors.toList());
	}

	/** The newest post in a forum and its sub-forums, or null. */
	Msg lastIn(int forum) {
		Msg best = null;
		for (Topic t : topics.values())
			if (t.forum == forum && (best == null || last(t) > best.id)) best = lastMsg(t);
		for (Forum f : children(forum)) {
			Msg m = lastIn(f.id);
			if (m != null && (best == null || m.id > best.id)) best = m;
		}
		return best;
	}

	static int pages(int n) { return Math.max(1, (n + PAGE - 1) / PAGE); }

	static <T> List<T> page(List<T> l, int p) {
		int from = Math.min(l.size(), (p - 1) * PAGE);
		return l.subList(from, Math.min(l.size(), from + PAGE));
	}

	/** The page asked for by the parameter (1 when absent), kept within the list's pages. */
	static int pageNo(Req r, String key, int n) { return Math.max(1, Math.min(pages(n), r.num(key, 1))); }

	/** The page a start offset (SMF's and phpBB3's "start"; "msg12" and the like count as 0) falls on. */
	static int startPage(String start, int n) {
		int offset;
		try { offset = Integer.parseInt(start); } catch (NumberFormatException e) { offset = 0; }
		return Math.max(1, Math.min(pages(n), offset / PAGE + 1));
	}

	static int pageOf(Msg m) { return m.topic.posts.indexOf(m) / PAGE + 1; }

	/** The session id for a right password, or null. */
	String login(String user, String password) {
		User u = users.get(user);
		if (u == null || !u.password.equals(password)) return null;
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, user);
		return sid;
	}

	/** The form token of a session (or of a guest), which the server checks on each post. */
	String token(Req r) { return hash("SHA-1", secret + r.sid).substring(0, 24); }

	/** The digest of s in lowercase hex. */
	static String hash(String algorithm, String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	/* Replies, new topics and edits, for the logged-in user only; false or null when refused. */
	boolean reply(Req r, Topic t, String text) {
		if (r.user == null || t == null || text.isBlank()) return false;
		add(t, r.user, now(), text);
		return true;
	}

	Topic newTopic(Req r, int forum, String subject, String text) {
		if (r.user == null || !forums.containsKey(forum) || subject.isBlank() || text.isBlank()) return null;
		Topic t = topic(forum, subject);
		add(t, r.user, now(), text);
		return t;
	}

	boolean edit(Req r, Msg m, String text) {
		// Only the author may edit here, since the board has no moderators or groups; the real
		// engines also let moderators and administrators edit others' posts.
		if (r.user == null || m == null || !m.author.equals(r.user) || text.isBlank()) return false;
		m.text = text;
		return true;
	}

	/* ---------------------------------------------------------------- HTTP */

	private void handle(HttpExchange ex) throws IOException {
		Req r = new Req();
		String[] path = ex.getRequestURI().getPath().split("/", 3);
		String engine = path.length > 1 ? path[1] : "";
		r.script = path.length > 2 && !path[2].isEmpty() ? path[2] : "index.php";
		r.base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + engine + "/";
		params(ex.getRequestURI().getRawQuery(), r.q);
		r.post = ex.getRequestMethod().equals("POST");
		if (r.post) params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.q);
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String c : cookies.split(";\\s*"))
				if (c.startsWith("sid=")) r.sid = c.substring(4);
		Reply out;
		synchronized (this) {
			r.user = sessions.get(r.sid);
			if (r.script.startsWith("avatars/")) out = avatar(r.script.substring(8).replace(".png", ""));
			else switch (engine) {
			case "pun": out = pun(r); break;
			case "pun2": out = pun2(r); break;
			case "smf": out = smf(r); break;
			case "phpbb3": out = phpbb3(r); break;
			case "vb": out = vb(r); break;
			default: out = html("<html><body><p>No forum here.</p></body></html>");
			}
		}
		if (out.cookie != null) ex.getResponseHeaders().add("Set-Cookie", "sid=" + out.cookie + "; Path=/");
		ex.getResponseHeaders().add("Content-Type", out.type);
		ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(out.body); }
	}

	static void params(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) return;
		// SMF joins its parameters with ';', the others with '&'.
		for (String kv : raw.split("[&;]")) {
			String[] p = kv.split("=", 2);
			into.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
	}

	static Reply html(String page) {
		Reply r = new Reply(); r.body = page.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Reply status(int code, String text) {
		Reply r = html("<html><body><p>" + text + "</p></body></html>"); r.status = code;
		return r;
	}

	/** A user's avatar: a small square in a colour of the user's own. */
	Reply avatar(String name) throws IOException {
		// Draws a 16 by 16 square in a hue taken from the name's hash, instead of serving an
		// uploaded image file as the real engines do.
		User u = users.get(name);
		if (u == null || !u.avatar) return status(404, "No avatar");
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		Reply r = new Reply(); r.type = "image/png"; r.body = b.toByteArray();
		return r;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A post's text as markup: escaped, with its line breaks kept. */
	static String text(Msg m) { return esc(m.text).replace("\n", "<br />"); }

	static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\" />";
	}

	/** Page links 1..n, the current one in strong, the others as links to base plus the page. */
	static String pageLinks(int cur, int n, String base) {
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= n; i++)
			b.append(i == cur ? "<strong>" + i + "</strong> " : "<a href=\"" + base + i + "\">" + i + "</a> ");
		return b.toString();
	}

	/* ---------------------------------------------------------------- engine 1: PunBB 1.3 (brd-main) */

	Reply pun(Req r) {
		String b = r.base;
		switch (r.script) {
		case "login.php":
			if (r.post && r.get("csrf_token").equals(token(r))) {
				Reply ok = punPage(r, "Logged in", b + "index.php", "<p>Logged in.</p>");
				ok.cookie = login(r.get("req_username"), r.get("req_password"));
				if (ok.cookie != null) return ok;
			}
			return punPage(r, "Login", b + "login.php", "<form class=\"frm-form\" method=\"post\" action=\"" + b + "login.php\">"
					+ hidden("form_sent", "1") + hidden("csrf_token", token(r))
					+ "<input type=\"text\" name=\"req_username\" /><input type=\"password\" name=\"req_password\" /></form>");
		case "index.php": {
			StringBuilder s = new StringBuilder(punPaging(1, 1, b + "index.php?p="));
			for (Forum f : children(0)) s.append(punItem(b + "viewforum.php?id=" + f.id, f.name, null, lastIn(f.id), b + "viewforum.php?id=" + f.id));
			return punPage(r, "Index", b + "index.php", s.toString());
		}
		case "search.php": {
			String action = r.get("action");
			List<Topic> l = action.equals("show_new") ? recent() : action.equals("show_recent") ? active() : null;
			if (l == null) return status(404, "Unknown search");
			return punPage(r, "Search", b + "search.php?action=" + action, punTopics(r, l, new ArrayList<>(), b + "search.php?action=" + action + "&p="));
		}
		case "viewforum.php": {
			Forum f = forums.get(r.num("id", 0));
			if (f == null) return status(404, "No such forum");
			return punPage(r, f.name, b + "viewforum.php?id=" + f.id, punTopics(r, topicsIn(f.id), children(f.id), b + "viewforum.php?id=" + f.id + "&p="));
		}
		case "viewtopic.php": {
			Topic t = punTopic(r);
			if (t == null) return status(404, "No such topic");
			int p = punTopicPage(r, t);
			StringBuilder s = new StringBuilder(punPaging(p, pages(t.posts.size()), b + "viewtopic.php?id=" + t.id + "&p="));
			for (Msg m : page(t.posts, p)) {
				User u = users.get(m.author);
				s.append("<div class=\"post\"><div class=\"posthead\" id=\"p").append(m.id).append("\"><h3><a class=\"permalink\" href=\"")
						.append(b).append("viewtopic.php?pid=").append(m.id).append("#p").append(m.id).append("\">").append(m.date).append("</a></h3></div>")
						.append("<div class=\"postbody\"><div class=\"postuser\"><span class=\"username\"><a href=\"").append(b).append("profile.php?u=")
						.append(m.author).append("\">").append(esc(m.author)).append("</a></span> <span class=\"usertitle\">").append(u == null ? "Guest" : esc(u.title)).append("</span>")
						.append(u != null && u.avatar ? "<span class=\"useravatar\"><img src=\"avatars/" + u.name + ".png\" alt=\"\" /></span>" : "")
						.append("</div><div class=\"entry-content\">").append(text(m)).append("</div></div></div>\n");
			}
			if (r.user != null) s.append(punForm(r, b + "post.php?tid=" + t.id, ""));
			return punPage(r, t.subject, b + "viewtopic.php?id=" + t.id, s.toString());
		}
		case "post.php": {
			if (!r.post) return r.user == null ? status(403, "Login first") : punPage(r, "Post", b + "post.php", punForm(r, b + "post.php?fid=" + r.num("fid", 0), ""));
			if (!r.get("csrf_token").equals(token(r))) return status(403, "Bad token");
			boolean done = punPost(r);
			return done ? punPage(r, "Posted", b + "index.php", "<p>Posted.</p>") : status(403, "Not posted");
		}
		case "edit.php": {
			Msg m = posts.get(r.num("id", 0));
			if (m == null || r.user == null || !m.author.equals(r.user)) return status(403, "Not yours");
			if (!r.post) return punPage(r, "Edit", b + "edit.php?id=" + m.id, punForm(r, b + "edit.php?id=" + m.id, m.text));
			if (!r.get("csrf_token").equals(token(r)) || !edit(r, m, r.get("req_message"))) return status(403, "Not edited");
			return punPage(r, "Edited", b + "index.php", "<p>Edited.</p>");
		}
		default:
			return status(404, "No such page");
		}
	}

	/** The topic a PunBB viewtopic asks for: by a post in it (pid) or by its id; null when none. */
	Topic punTopic(Req r) {
		Msg at = posts.get(r.num("pid", 0));
		return at != null ? at.topic : topics.get(r.num("id", 0));
	}

	/** The page asked for (p), else the one holding the post asked for (pid). */
	int punTopicPage(Req r, Topic t) {
		Msg at = posts.get(r.num("pid", 0));
		return r.q.containsKey("p") || at == null ? pageNo(r, "p", t.posts.size()) : pageOf(at);
	}

	/** A PunBB post.php: a reply to topic tid, else a new topic in forum fid. */
	boolean punPost(Req r) {
		return r.q.containsKey("tid") ? reply(r, topics.get(r.num("tid", 0)), r.get("req_message"))
				: newTopic(r, r.num("fid", 0), r.get("req_subject"), r.get("req_message")) != null;
	}

	static Reply punPage(Req r, String title, String self, String body) {
		return html("<html><head><title>" + esc(title) + "</title></head><body><div id=\"brd-wrap\"><div id=\"brd-main\">\n<h1><a class=\"permalink\" href=\""
				+ self + "\">" + esc(title) + "</a></h1>\n" + body + "\n</div></div></body></html>");
	}

	static String punPaging(int cur, int n, String base) {
		return "<p class=\"paging\"><span class=\"pages\">Pages:</span> " + pageLinks(cur, n, base) + "</p>\n";
	}

	/** One list row: title link, forum name (lists only), and the last post's author under link. */
	static String punItem(String titleLink, String title, String forum, Msg lastPost, String link) {
		return "<div class=\"main-item\"><div class=\"item-subject\"><h3><a href=\"" + titleLink + "\">" + esc(title) + "</a></h3>"
				+ (forum == null ? "" : "<p class=\"info-forum\">" + esc(forum) + "</p>") + "</div><ul class=\"item-info\"><li><span>Posts</span></li>"
				+ "<li class=\"info-lastpost\"><span>Last post by</span><a href=\"" + link + "\">" + (lastPost == null ? "-" : esc(lastPost.author)) + "</a></li></ul></div>\n";
	}

	String punTopics(Req r, List<Topic> l, List<Forum> subs, String pageBase) {
		int p = pageNo(r, "p", l.size());
		StringBuilder s = new StringBuilder(punPaging(p, pages(l.size()), pageBase));
		for (Forum f : subs) s.append(punItem(r.base + "viewforum.php?id=" + f.id, f.name, forums.get(f.parent).name, lastIn(f.id), r.base + "viewforum.php?id=" + f.id));
		for (Topic t : page(l, p)) {
			int last = last(t);
			s.append(punItem(r.base + "viewtopic.php?id=" + t.id, t.subject, forums.get(t.forum).name, lastMsg(t), r.base + "viewtopic.php?pid=" + last + "#p" + last));
		}
		return s.toString();
	}

	String punForm(Req r, String action, String message) {
		return "<form class=\"frm-form\" method=\"post\" action=\"" + action + "\">" + hidden("form_sent", "1") + hidden("form_user", r.user)
				+ hidden("csrf_token", token(r)) + "<input type=\"text\" name=\"req_subject\" /><textarea name=\"req_message\">" + esc(message) + "</textarea></form>\n";
	}

	/* ---------------------------------------------------------------- engine 2: PunBB 1.2 (punwrap) */

	Reply pun2(Req r) {
		switch (r.script) {
		case "login.php":
			if (r.post) {
				Reply ok = pun2Page("Logged in", "<p>Logged in.</p>");
				ok.cookie = login(r.get("req_username"), r.get("req_password"));
				if (ok.cookie != null) return ok;
			}
			return pun2Page("Login", "<div class=\"blockform\"><h2>Login</h2><form method=\"post\" action=\"login.php?action=in\">"
					+ hidden("form_sent", "1") + "<input type=\"text\" name=\"req_username\" /><input type=\"password\" name=\"req_password\" /></form></div>");
		case "index.php": {
			StringBuilder s = new StringBuilder(pun2Paging(1, 1, "index.php?p="));
			s.append(pun2TableStart());
			for (Forum f : children(0)) s.append(pun2Row("viewforum.php?id=" + f.id, f.name, lastIn(f.id), null));
			return pun2Page("Index", s.append(pun2TableEnd()).toString());
		}
		case "search.php": {
			String action = r.get("action");
			List<Topic> l = action.equals("show_new") ? recent() : action.equals("show_24h") ? active() : null;
			if (l == null) return status(404, "Unknown search");
			return pun2Page("Search", pun2Topics(r, l, new ArrayList<>(), "search.php?action=" + action + "&amp;p="));
		}
		case "viewforum.php": {
			Forum f = forums.get(r.num("id", 0));
			if (f == null) return status(404, "No such forum");
			return pun2Page(f.name, pun2Topics(r, topicsIn(f.id), children(f.id), "viewforum.php?id=" + f.id + "&amp;p="));
		}
		case "viewtopic.php": {
			Topic t = punTopic(r);
			if (t == null) return status(404, "No such topic");
			int p = punTopicPage(r, t);
			StringBuilder s = new StringBuilder(pun2Paging(p, pages(t.posts.size()), "viewtopic.php?id=" + t.id + "&amp;p="));
			for (Msg m : page(t.posts, p)) {
				User u = users.get(m.author);
				s.append("<div id=\"p").append(m.id).append("\" class=\"blockpost\"><h2><span><a href=\"viewtopic.php?pid=").append(m.id).append("#p").append(m.id)
						.append("\">").append(m.date).append("</a></span></h2><div class=\"box\"><div class=\"inbox\"><div class=\"postleft\"><dl><dt><strong><a href=\"profile.php?u=")
						.append(m.author).append("\">").append(esc(m.author)).append("</a></strong></dt><dd class=\"usertitle\"><strong>").append(u == null ? "Guest" : esc(u.title))
						.append("</strong></dd>").append(u != null && u.avatar ? "<dd class=\"postavatar\"><img src=\"avatars/" + u.name + ".png\" alt=\"\" /></dd>" : "")
						.append("</dl></div><div class=\"postright\"><div class=\"postmsg\">").append(text(m)).append("</div></div></div></div></div>\n");
			}
			s.append("<div class=\"postlinksb\"><p>").append(esc(t.subject)).append("</p></div>\n");
			if (r.user != null) s.append(pun2Form(r, "Quick post", "post.php?tid=" + t.id, ""));
			return pun2Page(t.subject, s.toString());
		}
		case "post.php": {
			if (r.user == null) return status(403, "Login first");
			if (!r.post) return pun2Page("Post", pun2Form(r, "Post new topic", "post.php?fid=" + r.num("fid", 0), ""));
			boolean done = punPost(r);
			return done ? pun2Page("Posted", "<p>Posted.</p>") : status(403, "Not posted");
		}
		case "edit.php": {
			Msg m = posts.get(r.num("id", 0));
			if (m == null || r.user == null || !m.author.equals(r.user)) return status(403, "Not yours");
			if (!r.post) return pun2Page("Edit", pun2Form(r, "Edit post", "edit.php?id=" + m.id, m.text));
			return edit(r, m, r.get("req_message")) ? pun2Page("Edited", "<p>Edited.</p>") : status(403, "Not edited");
		}
		default:
			return status(404, "No such page");
		}
	}

	/** A page with no h2 before its posts: the app reads each post from one h2 to the next. */
	static Reply pun2Page(String title, String body) {
		return html("<html><head><title>" + esc(title) + "</title></head><body><div id=\"punwrap\"><div class=\"pun\"><div id=\"brdtitle\"><p>"
				+ esc(title) + "</p></div>\n" + body + "\n<div id=\"brdfooter\"><h2>Board footer</h2></div></div></div></body></html>");
	}

	static String pun2Paging(int cur, int n, String base) {
		return "<div class=\"linkst\"><p class=\"pagelink conl\">Pages: " + pageLinks(cur, n, base) + "</p></div>\n";
	}

	static String pun2TableStart() {
		return "<div id=\"vf\" class=\"blocktable\"><table><thead><tr><th>Topic</th><th>Last post</th></tr></thead><tbody>\n";
	}

	static String pun2TableEnd() { return "</tbody></table></div>\n"; }

	static String pun2Row(String titleLink, String title, Msg lastPost, String link) {
		String last = lastPost == null ? "-" : lastPost.date;
		if (link == null) link = lastPost == null ? titleLink : "viewtopic.php?pid=" + lastPost.id + "#p" + lastPost.id;
		return "<tr><td class=\"tcl\"><a href=\"" + titleLink + "\">" + esc(title) + "</a></td><td class=\"tcr\"><a href=\"" + link + "\">"
				+ last + "</a> by " + (lastPost == null ? "-" : esc(lastPost.author)) + "</td></tr>\n";
	}

	String pun2Topics(Req r, List<Topic> l, List<Forum> subs, String pageBase) {
		int p = pageNo(r, "p", l.size());
		StringBuilder s = new StringBuilder(pun2Paging(p, pages(l.size()), pageBase)).append(pun2TableStart());
		for (Forum f : subs) s.append(pun2Row("viewforum.php?id=" + f.id, f.name, lastIn(f.id), "viewforum.php?id=" + f.id));
		for (Topic t : page(l, p)) s.append(pun2Row("viewtopic.php?id=" + t.id, t.subject, lastMsg(t), null));
		return s.append(pun2TableEnd()).toString();
	}

	static String pun2Form(Req r, String title, String action, String message) {
		return "<div class=\"blockform\"><h2><span>" + title + "</span></h2><form method=\"post\" action=\"" + action + "\">" + hidden("form_sent", "1")
				+ hidden("form_user", r.user) + "<input type=\"text\" name=\"req_subject\" /><textarea name=\"req_message\">" + esc(message) + "</textarea></form></div>\n";
	}

	/* ---------------------------------------------------------------- engine 3: SMF 1.1 (upshrinkheader) */

	/** Form sequence numbers handed out and not yet used: each SMF form posts once. */
	private final Set<String> seqnums = new HashSet<>();
	private int seq;

	Reply smf(Req r) {
		String b = r.base + "index.php";
		String action = r.get("action");
		switch (action) {
		case "login2": {
			String sid = r.post ? login(r.get("user"), r.get("passwrd")) : null;
			if (sid == null) return smfLogin(b);
			Reply ok = smfPage("Index", smfIndex(b));
			ok.cookie = sid;
			return ok;
		}
		case "login":
			return smfLogin(b);
		case "unread":
		case "recent": {
			List<Topic> l = action.equals("unread") ? recent() : active();
			int p = startPage(r.get("start"), l.size());
			StringBuilder t = new StringBuilder("<table class=\"bordercolor\"><tr><td>Subject</td><td>Board</td><td>Last post</td><td>By</td></tr>\n");
			for (Topic x : page(l, p)) {
				Msg m = lastMsg(x);
				t.append("<tr><td class=\"windowbg\"><span><a href=\"").append(b).append("?topic=").append(x.id).append(".0\">").append(esc(x.subject))
						.append("</a></span></td><td class=\"windowbg2\"><a href=\"").append(b).append("?board=").append(x.forum).append(".0\">")
						.append(esc(forums.get(x.forum).name)).append("</a></td><td class=\"windowbg\"><a href=\"").append(b).append("?topic=").append(x.id)
						.append(".msg").append(m.id).append("#msg").append(m.id).append("\">").append(m.date).append("</a></td><td class=\"windowbg2\"><span><a href=\"")
						.append(b).append("?action=profile;u=").append(m.author).append("\">").append(esc(m.author)).append("</a></span></td></tr>\n");
			}
			return smfPage(action, smfNav(action) + smfPages(p, pages(l.size()), b + "?action=" + action + ";start=", "") + t + "</table>\n");
		}
		case "post":
			return r.user == null ? status(403, "Login first") : smfForm(r, b);
		case "post2":
			return smfPost(r, b);
		default:
		}
		if (r.q.containsKey("board")) {
			Forum f = forums.get(r.num("board", 0));
			if (f == null) return status(404, "No such board");
			List<Topic> l = topicsIn(f.id);
			int p = startPage(r.get("board").replaceFirst("^\\d+\\.?", ""), l.size());
			StringBuilder s = new StringBuilder(smfNav(f.name));
			if (!children(f.id).isEmpty()) s.append(smfBoards("Child boards", b, children(f.id)));
			s.append(smfPages(p, pages(l.size()), b + "?board=" + f.id + ".", r.user == null ? "" : "<td><a href=\"" + b + "?action=post;board=" + f.id + "\">New topic</a></td>"));
			s.append("<table class=\"bordercolor\"><tr><td>Subject</td><td>Started by</td></tr>\n");
			for (Topic t : page(l, p)) {
				int last = last(t);
				s.append("<tr><td class=\"windowbg2\"><span id=\"msg_").append(last).append("\"><a href=\"").append(b).append("?topic=").append(t.id).append(".0\">")
						.append(esc(t.subject)).append("</a></span> <a href=\"").append(b).append("?topic=").append(t.id).append(".msg").append(last)
						.append("#new\"><img src=\"new.gif\" alt=\"new\" /></a></td><td class=\"windowbg\"><span><a href=\"").append(b).append("?action=profile;u=")
						.append(t.posts.get(0).author).append("\">").append(esc(t.posts.get(0).author)).append("</a></span></td></tr>\n");
			}
			return smfPage(f.name, s.append("</table>\n").toString());
		}
		if (r.q.containsKey("topic")) {
			String at = r.get("topic").replaceFirst("^\\d+\\.?", "");
			Topic t = topics.get(r.num("topic", 0));
			if (t == null) return status(404, "No such topic");
			Msg m = at.startsWith("msg") ? posts.get(Integer.parseInt(at.substring(3))) : null;
			int p = m != null && m.topic == t ? pageOf(m) : startPage(at, t.posts.size());
			String reply = r.user == null ? "" : "<table><tr><td class=\"mirrortab_back\"><a href=\"" + b + "?action=post;topic=" + t.id + "\">Reply</a></td></tr></table>\n";
			StringBuilder s = new StringBuilder(smfNav(t.subject)).append(smfPages(p, pages(t.posts.size()), b + "?topic=" + t.id + ".", "")).append(reply)
					.append("<form action=\"").append(b).append("?action=quickmod2\" method=\"post\" name=\"quickModForm\" id=\"quickModForm\"><table class=\"bordercolor\">\n");
			for (Msg x : page(t.posts, p)) {
				User u = users.get(x.author);
				s.append("<tr><td><a name=\"msg").append(x.id).append("\"></a><table><tr><td class=\"windowbg\"><table><tr><td class=\"poster\"><b><a href=\"").append(b)
						.append("?action=profile;u=").append(x.author).append("\">").append(esc(x.author)).append("</a></b><div class=\"smalltext\">")
						.append(u == null ? "Guest" : esc(u.title)).append("<div class=\"avatar\"><img src=\"avatars/").append(x.author).append(".png\" alt=\"\" /></div></div></td>")
						.append("<td class=\"message\"><table><tr><td><div id=\"subject_").append(x.id).append("\">").append(esc(t.subject))
						.append("</div><div class=\"smalltext\">&#171; <b>on:</b> ").append(x.date).append(" &#187;</div></td><td><a class=\"modify\" href=\"").append(b)
						.append("?action=post;msg=").append(x.id).append(";topic=").append(t.id).append("\">Modify</a></td></tr></table><div class=\"post\">")
						.append(text(x)).append("</div></td></tr></table></td></tr></table></td></tr>\n");
			}
			return smfPage(t.subject, s.append("</table></form>\n").append(reply).toString());
		}
		return smfPage("Index", smfIndex(b));
	}

	static Reply smfPage(String title, String body) {
		return html("<html><head><title>" + esc(title) + "</title></head><body><div id=\"upshrinkHeader\"><h1>" + esc(title)
				+ "</h1></div>\n<div id=\"bodyarea\">\n" + body + "</div></body></html>");
	}

	static String smfNav(String title) {
		return "<table class=\"nav\"><tr><td><b>" + esc(title) + "</b></td></tr></table>\n";
	}

	/** Page links in middletext: the current page in b, the others as links to base plus their start. */
	static String smfPages(int cur, int n, String base, String more) {
		StringBuilder s = new StringBuilder("<table class=\"middle\"><tr><td class=\"middletext\">Pages: ");
		for (int i = 1; i <= n; i++)
			s.append(i == cur ? "<b>" + i + "</b> " : "<a href=\"" + base + (i - 1) * PAGE + "\">" + i + "</a> ");
		return s.append("</td>").append(more).append("</tr></table>\n").toString();
	}

	String smfBoards(String title, String b, List<Forum> l) {
		StringBuilder s = new StringBuilder("<div class=\"tborder\"><table class=\"bordercolor\"><tr><td colspan=\"4\" class=\"catbg\">" + title + "</td></tr>\n");
		for (Forum f : l) {
			Msg m = lastIn(f.id);
			s.append("<tr><td class=\"windowbg\">*</td><td class=\"windowbg2\"><b><a href=\"").append(b).append("?board=").append(f.id).append(".0\">")
					.append(esc(f.name)).append("</a></b></td><td class=\"windowbg\">").append(topicsIn(f.id).size()).append(" topics</td><td class=\"windowbg2\">")
					.append(m == null ? "-" : "Last post by <a href=\"" + b + "?action=profile;u=" + m.author + "\">" + esc(m.author) + "</a>").append("</td></tr>\n");
		}
		return s.append("</table></div>\n").toString();
	}

	String smfIndex(String b) {
		return smfNav("Index") + smfBoards("Forums", b, children(0)) + "<table id=\"upshrinkHeaderIC\"><tr><td>Info center</td></tr></table>\n";
	}

	static Reply smfLogin(String b) {
		return smfPage("Login", smfNav("Login") + "<form action=\"" + b + "?action=login2\" method=\"post\"><input type=\"text\" name=\"user\" />"
				+ "<input type=\"password\" name=\"passwrd\" /></form>\n");
	}

	/** The post form (a reply, a new topic or an edit), after the search form as on every page. */
	Reply smfForm(Req r, String b) {
		Msg m = posts.get(r.num("msg", 0));
		Topic t = m != null ? m.topic : topics.get(r.num("topic", 0));
		String target = m != null ? "msg=" + m.id : t != null ? "topic=" + t.id : "board=" + r.num("board", 0);
		String seq = String.valueOf(++this.seq);
		seqnums.add(seq);
		return smfPage("Post", "<form action=\"" + b + "?action=search2\" method=\"post\"><input type=\"text\" name=\"search\" /></form>\n<form action=\"" + b
				+ "?action=post2;" + target + "\" method=\"post\" name=\"postmodify\">" + hidden("topic", t == null ? "" : String.valueOf(t.id))
				+ hidden("subject", t == null ? "" : (m == null ? "Re: " : "") + t.subject) + hidden("num_replies", t == null ? "0" : String.valueOf(t.posts.size() - 1))
				+ hidden("sc", token(r)) + hidden("seqnum", seq) + "<textarea name=\"message\">" + (m == null ? "" : esc(m.text)) + "</textarea></form>\n");
	}

	/** Checks the form's session code and sequence number (and, for a reply, that no reply came since), then posts. */
	Reply smfPost(Req r, String b) {
		if (!r.post || !r.get("sc").equals(token(r)) || !seqnums.remove(r.get("seqnum"))) return status(403, "Bad form");
		Msg m = posts.get(r.num("msg", 0));
		Topic t = topics.get(r.num("topic", 0));
		boolean done;
		if (r.q.containsKey("msg")) done = edit(r, m, r.get("message"));
		else if (t != null) done = r.get("num_replies").equals(String.valueOf(t.posts.size() - 1)) && reply(r, t, r.get("message"));
		else done = newTopic(r, r.num("board", 0), r.q.getOrDefault("req_subject", r.get("subject")), r.get("message")) != null;
		return done ? smfPage("Posted", smfIndex(b)) : status(403, "Not posted");
	}

	/* ---------------------------------------------------------------- engine 4: phpBB3 (body id phpbb) */

	Reply phpbb3(Req r) {
		switch (r.script) {
		case "ucp.php": {
			if (r.post && r.get("sid").equals(token(r))) {
				Reply ok = phpbb3Page("Login", "<p>You have been logged in.</p>");
				ok.cookie = login(r.get("username"), r.get("password"));
				if (ok.cookie != null) return ok;
			}
			return phpbb3Page("Login", "<form id=\"login\" method=\"post\" action=\"ucp.php?mode=login\"><input type=\"text\" name=\"username\" />"
					+ "<input type=\"password\" name=\"password\" />" + hidden("sid", token(r)) + "</form>");
		}
		case "index.php":
			return phpbb3Page("Index", phpbb3Forums(children(0)));
		case "search.php": {
			String id = r.get("search_id");
			List<Topic> l = id.equals("newposts") ? recent() : id.equals("active_topics") ? active() : null;
			if (l == null) return status(404, "Unknown search");
			int p = startPage(r.get("start"), l.size());
			return phpbb3Page("Search", phpbb3Pagination(p, pages(l.size()), "search.php?search_id=" + id) + phpbb3Topics(page(l, p)));
		}
		case "viewforum.php": {
			Forum f = forums.get(r.num("f", 0));
			if (f == null) return status(404, "No such forum");
			List<Topic> l = topicsIn(f.id);
			int p = startPage(r.get("start"), l.size());
			return phpbb3Page(f.name, phpbb3Pagination(p, pages(l.size()), "viewforum.php?f=" + f.id) + phpbb3Forums(children(f.id)) + phpbb3Topics(page(l, p)));
		}
		case "viewtopic.php": {
			Msg at = posts.get(r.num("p", 0));
			Topic t = at != null ? at.topic : topics.get(r.num("t", 0));
			if (t == null) return status(404, "No such topic");
			int p = at != null ? pageOf(at) : startPage(r.get("start"), t.posts.size());
			StringBuilder s = new StringBuilder(phpbb3Pagination(p, pages(t.posts.size()), "viewtopic.php?f=" + t.forum + "&amp;t=" + t.id));
			if (r.user != null) s.append("<div class=\"buttons\"><div class=\"reply-icon\"><a href=\"posting.php?mode=reply&amp;f=").append(t.forum)
					.append("&amp;t=").append(t.id).append("\">Post a reply</a></div></div>\n");
			for (Msg m : page(t.posts, p)) {
				User u = users.get(m.author);
				s.append("<div id=\"p").append(m.id).append("\" class=\"post\"><div class=\"inner\"><div class=\"postbody\"><h3><a href=\"viewtopic.php?p=").append(m.id)
						.append("#p").append(m.id).append("\">").append(esc(t.subject)).append("</a></h3><p class=\"author\">by <strong><a href=\"memberlist.php?u=")
						.append(m.author).append("\">").append(esc(m.author)).append("</a></strong> &raquo; ").append(m.date).append("</p><div class=\"content\">")
						.append(text(m)).append("</div></div><dl class=\"postprofile\"><dt>").append(u != null && u.avatar ? "<img src=\"avatars/" + u.name + ".png\" alt=\"\" /><br />" : "")
						.append("<a href=\"memberlist.php?u=").append(m.author).append("\">").append(esc(m.author)).append("</a></dt><dd>").append(u == null ? "Guest" : esc(u.title))
						.append("</dd></dl></div></div>\n");
			}
			return phpbb3Page(t.subject, s.toString());
		}
		case "posting.php":
			return r.user == null ? status(403, "Login first") : r.post ? phpbb3Post(r) : phpbb3Form(r);
		default:
			return status(404, "No such page");
		}
	}

	static Reply phpbb3Page(String title, String body) {
		return html("<html><head><title>" + esc(title) + "</title></head><body id=\"phpbb\"><div id=\"wrap\"><h1>" + esc(title) + "</h1>\n" + body + "</div></body></html>");
	}

	/** "Page x of n", then links to the pages next to the current one. */
	static String phpbb3Pagination(int cur, int n, String base) {
		StringBuilder s = new StringBuilder("<div class=\"pagination\">Page <strong>" + cur + "</strong> of <strong>" + n + "</strong> <span>");
		for (int i = cur - 1; i <= cur + 1; i += 2)
			if (i >= 1 && i <= n) s.append("<a href=\"").append(base).append("&amp;start=").append((i - 1) * PAGE).append("\">").append(i).append("</a> ");
		return s.append("</span></div>\n").toString();
	}

	String phpbb3Forums(List<Forum> l) {
		if (l.isEmpty()) return "";
		StringBuilder s = new StringBuilder("<ul class=\"topiclist forums\">\n");
		for (Forum f : l) {
			Msg m = lastIn(f.id);
			s.append("<li class=\"row\"><dl><dt><a href=\"viewforum.php?f=").append(f.id).append("\" class=\"forumtitle\">").append(esc(f.name))
					.append("</a></dt><dd class=\"lastpost\"><span>").append(m == null ? "-" : "by " + esc(m.author) + " " + m.date).append("</span></dd></dl></li>\n");
		}
		return s.append("</ul>\n").toString();
	}

	String phpbb3Topics(List<Topic> l) {
		StringBuilder s = new StringBuilder("<ul class=\"topiclist topics\">\n");
		for (Topic t : l) {
			Msg m = lastMsg(t);
			s.append("<li class=\"row\"><dl><dt><a href=\"viewtopic.php?f=").append(t.forum).append("&amp;t=").append(t.id).append("\" class=\"topictitle\">")
					.append(esc(t.subject)).append("</a><br />by <a href=\"memberlist.php?u=").append(t.posts.get(0).author).append("\">").append(esc(t.posts.get(0).author))
					.append("</a></dt><dd class=\"posts\">").append(t.posts.size() - 1).append("</dd><dd class=\"lastpost\"><span>by <a href=\"memberlist.php?u=")
					.append(m.author).append("\">").append(esc(m.author)).append("</a> <a href=\"viewtopic.php?p=").append(m.id).append("#p").append(m.id)
					.append("\">latest</a><br />").append(m.date).append("</span></dd></dl></li>\n");
		}
		return s.append("</ul>\n").toString();
	}

	/** The posting form: a reply (mode=reply), a new topic (mode=post) or an edit (mode=edit). */
	Reply phpbb3Form(Req r) {
		String mode = r.get("mode");
		Msg m = mode.equals("edit") ? posts.get(r.num("p", 0)) : null;
		Topic t = m != null ? m.topic : topics.get(r.num("t", 0));
		if (m != null && !m.author.equals(r.user)) return status(403, "Not yours");
		String action = "posting.php?mode=" + mode + (m != null ? "&amp;p=" + m.id : t != null ? "&amp;t=" + t.id : "&amp;f=" + r.num("f", 0));
		long now = System.currentTimeMillis() / 1000;
		return phpbb3Page("Post", "<form id=\"postform\" method=\"post\" action=\"" + action + "\"><input type=\"text\" name=\"subject\" value=\""
				+ (t == null ? "" : esc((m == null ? "Re: " : "") + t.subject)) + "\" /><textarea name=\"message\">" + (m == null ? "" : esc(m.text)) + "</textarea>"
				+ hidden("topic_cur_post_id", t == null ? "0" : String.valueOf(last(t))) + hidden("lastclick", String.valueOf(now))
				+ hidden("creation_time", String.valueOf(now)) + hidden("form_token", token(r)) + "</form>");
	}

	/** Checks the form token and, for a reply, that no post came since the form (topic_cur_post_id). */
	Reply phpbb3Post(Req r) {
		if (!r.get("form_token").equals(token(r)) || r.get("creation_time").isEmpty()) return status(403, "Bad form");
		String mode = r.get("mode");
		Topic t = topics.get(r.num("t", 0));
		boolean done = mode.equals("edit") ? edit(r, posts.get(r.num("p", 0)), r.get("message"))
				: mode.equals("reply") ? t != null && r.get("topic_cur_post_id").equals(String.valueOf(last(t))) && reply(r, t, r.get("message"))
				: newTopic(r, r.num("f", 0), r.get("subject"), r.get("message")) != null;
		return done ? phpbb3Page("Posted", "<p>This message has been posted.</p>") : status(403, "Not posted");
	}

	/* ---------------------------------------------------------------- engine 5: vBulletin 3 */

	Reply vb(Req r) {
		switch (r.script) {
		case "login.php": {
			User u = users.get(r.get("vb_login_username"));
			// Only the MD5 field is checked, against an unsalted MD5 of the stored password. The
			// real login also accepts the plain vb_login_password when the MD5 field is empty, a
			// field the page's script normally fills.
			if (r.post && u != null && r.get("securitytoken").equals(token(r)) && r.get("vb_login_md5password").equals(hash("MD5", u.password))) {
				r.user = u.name;
				Reply ok = vbPage(r, "Login", "<p>Thank you for logging in, " + esc(u.name) + ".</p>");
				ok.cookie = login(u.name, u.password);
				return ok;
			}
			return vbPage(r, "Login", "<p>Wrong user name or password.</p>");
		}
		case "index.php": {
			StringBuilder s = new StringBuilder("<table class=\"tborder\" id=\"forums\">\n");
			for (Forum f : children(0)) s.append(vbForum(f));
			return vbPage(r, "Index", s.append("</table>\n").toString());
		}
		case "search.php": {
			String what = r.get("do");
			List<Topic> l = what.equals("getnew") ? recent() : what.equals("getdaily") ? active() : null;
			if (l == null) return status(404, "Unknown search");
			return vbPage(r, "Search", vbThreads(r, l, "search.php?do=" + what));
		}
		case "forumdisplay.php": {
			Forum f = forums.get(r.num("f", 0));
			if (f == null) return status(404, "No such forum");
			StringBuilder s = new StringBuilder();
			if (!children(f.id).isEmpty()) {
				s.append("<table class=\"tborder\" id=\"subforums\">\n");
				for (Forum c : children(f.id)) s.append(vbForum(c));
				s.append("</table>\n");
			}
			return vbPage(r, f.name, s + vbThreads(r, topicsIn(f.id), "forumdisplay.php?f=" + f.id));
		}
		case "showthread.php": {
			Topic t = topics.get(r.num("t", 0));
			if (t == null) return status(404, "No such thread");
			// goto=newpost opens the last page here, while the real thread page jumps to the first
			// post the user has not read.
			int p = r.q.containsKey("page") || !r.q.containsKey("goto") ? pageNo(r, "page", t.posts.size()) : pages(t.posts.size());
			StringBuilder s = new StringBuilder(vbPagenav(p, pages(t.posts.size()), "showthread.php?t=" + t.id));
			for (Msg m : page(t.posts, p)) {
				User u = users.get(m.author);
				s.append("<table class=\"tborder\" id=\"post").append(m.id).append("\"><tr><td class=\"alt2\"><div id=\"postmenu_").append(m.id)
						.append("\"><a class=\"bigusername\" href=\"member.php?u=").append(m.author).append("\">").append(esc(m.author)).append("</a></div><div class=\"smallfont\">")
						.append(u == null ? "Guest" : esc(u.title)).append("</div><div class=\"smallfont\"><img src=\"avatars/").append(m.author)
						.append(".png\" alt=\"\" /></div><div class=\"date\">").append(m.date).append("</div></td><td class=\"alt1\" id=\"td_post_").append(m.id)
						.append("\"><div id=\"post_message_").append(m.id).append("\">").append(text(m)).append("</div></td></tr></table>\n");
			}
			if (r.user != null) s.append("<form action=\"newreply.php?do=postreply&amp;t=").append(t.id).append("\" method=\"post\" name=\"vbform\" id=\"qrform\">")
					.append(hidden("securitytoken", token(r))).append(hidden("do", "postreply")).append(hidden("t", String.valueOf(t.id)))
					.append(hidden("p", String.valueOf(last(t)))).append(hidden("loggedinuser", vbUserId(r.user))).append("<textarea name=\"message\"></textarea></form>\n");
			return vbPage(r, t.subject, s.toString());
		}
		case "newreply.php": {
			Topic t = topics.get(r.num("t", 0));
			boolean done = r.post && r.get("securitytoken").equals(token(r)) && t != null && r.get("p").equals(String.valueOf(last(t)))
					&& r.get("loggedinuser").equals(vbUserId(r.user)) && reply(r, t, r.get("message"));
			return done ? vbPage(r, "Posted", "<p>Thank you for posting.</p>") : status(403, "Not posted");
		}
		case "newthread.php":
		case "editpost.php": {
			if (r.user == null) return status(403, "Login first");
			boolean edit = r.script.equals("editpost.php");
			Msg m = posts.get(r.num("p", 0));
			if (!r.post) {
				if (edit && (m == null || !m.author.equals(r.user))) return status(403, "Not yours");
				return vbPage(r, "Post", "<form action=\"" + (edit ? "editpost.php?do=updatepost&amp;p=" + m.id : "newthread.php?do=postthread&amp;f=" + r.num("f", 0))
						+ "\" method=\"post\" name=\"vbform\" id=\"vbform\">" + hidden("securitytoken", token(r)) + (edit ? hidden("p", String.valueOf(m.id)) : "") + "<input type=\"text\" name=\"title\" />"
						+ "<textarea name=\"message\">" + (edit ? esc(m.text) : "") + "</textarea></form>\n");
			}
			boolean done = r.get("securitytoken").equals(token(r)) && (edit ? edit(r, m, r.get("message"))
					: newTopic(r, r.num("f", 0), r.get("title"), r.get("message")) != null);
			return done ? vbPage(r, "Posted", "<p>Thank you for posting.</p>") : status(403, "Not posted");
		}
		default:
			return status(404, "No such page");
		}
	}

	/** Guests get the login form (with the security token that the login checks) at the top of each page. */
	Reply vbPage(Req r, String title, String body) {
		String login = r.user != null ? "<p>Welcome, " + esc(r.user) + ".</p>" : "<form action=\"login.php?do=login\" method=\"post\">"
				+ "<input type=\"text\" name=\"vb_login_username\" /><input type=\"password\" name=\"vb_login_password\" />"
				+ hidden("vb_login_md5password", "") + hidden("securitytoken", token(r)) + hidden("do", "login") + "</form>";
		return html("<html><head><title>" + esc(title) + "</title><script type=\"text/javascript\" src=\"clientscript/vbulletin_global.js\"></script></head><body>"
				+ login + "\n<h1>" + esc(title) + "</h1>\n" + body + "<div class=\"footer\"><a href=\"index.php\">Forum index</a></div></body></html>");
	}

	String vbUserId(String user) { return String.valueOf(new ArrayList<>(users.keySet()).indexOf(user) + 1); }

	String vbForum(Forum f) {
		return "<tr><td class=\"alt1active\" id=\"f" + f.id + "\"><div><a href=\"forumdisplay.php?f=" + f.id + "\"><strong>" + esc(f.name)
				+ "</strong></a></div></td><td class=\"alt2\">" + topicsIn(f.id).size() + "</td></tr>\n";
	}

	/** The current page in alt2, the neighbouring pages in alt1 cells. */
	static String vbPagenav(int cur, int n, String base) {
		StringBuilder s = new StringBuilder("<div class=\"pagenav\"><table><tr><td class=\"vbmenu_control\">Page " + cur + " of " + n + "</td>");
		if (cur > 1) s.append("<td class=\"alt1\"><a href=\"").append(base).append("&amp;page=").append(cur - 1).append("\">").append(cur - 1).append("</a></td>");
		s.append("<td class=\"alt2\"><strong>").append(cur).append("</strong></td>");
		if (cur < n) s.append("<td class=\"alt1\"><a href=\"").append(base).append("&amp;page=").append(cur + 1).append("\">").append(cur + 1).append("</a></td>");
		return s.append("</tr></table></div>\n").toString();
	}

	String vbThreads(Req r, List<Topic> l, String base) {
		int p = pageNo(r, "page", l.size());
		StringBuilder s = new StringBuilder(vbPagenav(p, pages(l.size()), base));
		if (base.startsWith("forumdisplay") && r.user != null)
			s.append("<p><a href=\"newthread.php?do=newthread&amp;").append(base.substring(base.indexOf('?') + 1)).append("\">New thread</a></p>\n");
		s.append("<table class=\"tborder\" id=\"threadslist\">\n");
		for (Topic t : page(l, p)) {
			Msg m = lastMsg(t);
			s.append("<tr><td class=\"alt1\" id=\"td_threadtitle_").append(t.id).append("\"><div><a href=\"showthread.php?t=").append(t.id).append("\" id=\"thread_title_")
					.append(t.id).append("\">").append(esc(t.subject)).append("</a><span><a href=\"showthread.php?t=").append(t.id)
					.append("&amp;goto=newpost\">&raquo;</a></span></div></td><td class=\"alt2\"><a href=\"member.php?u=").append(t.posts.get(0).author).append("\">")
					.append(esc(t.posts.get(0).author)).append("</a></td><td class=\"alt1\"><a href=\"member.php?u=").append(m.author).append("\">").append(esc(m.author))
					.append("</a> <a href=\"showthread.php?t=").append(t.id).append("&amp;goto=newpost\">").append(m.date).append("</a></td><td class=\"alt2\"><a href=\"forumdisplay.php?f=")
					.append(t.forum).append("\">").append(esc(forums.get(t.forum).name)).append("</a></td></tr>\n");
		}
		return s.append("</table>\n").toString();
	}
}
