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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
		int status = 200; String type = "text/html; charset=UTF-8", cookie, location; byte[] body;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<Integer, Forum> forums = new LinkedHashMap<>();
	final Map<Integer, Topic> topics = new LinkedHashMap<>();
	final Map<Integer, Msg> posts = new LinkedHashMap<>();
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
				t = new Topic(); t.id = topics.size() + 1; t.forum = Integer.parseInt(f[1]); t.subject = f[2];
				topics.put(t.id, t); break;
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

	static int last(Topic t) { return t.posts.get(t.posts.size() - 1).id; }

	static Msg lastMsg(Topic t) { return t.posts.get(t.posts.size() - 1); }

	/** Every topic, the one with the newest post first. */
	List<Topic> recent() {
		return topics.values().stream().sorted(Comparator.comparingInt(ForumServer::last).reversed()).collect(Collectors.toList());
	}

	/** Topics with replies, the most replied first. */
	List<Topic> active() {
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
	String token(Req r) { return hash(secret + r.sid).substring(0, 24); }

	static String hash(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	/** Adds a reply, a new topic or an edit for the logged-in user; false when it may not. */
	boolean reply(Req r, Topic t, String text) {
		if (r.user == null || t == null || text.isBlank()) return false;
		add(t, r.user, now(), text);
		return true;
	}

	Topic newTopic(Req r, int forum, String subject, String text) {
		if (r.user == null || !forums.containsKey(forum) || subject.isBlank() || text.isBlank()) return null;
		Topic t = new Topic(); t.id = topics.size() + 1; t.forum = forum; t.subject = subject;
		topics.put(t.id, t);
		add(t, r.user, now(), text);
		return t;
	}

	boolean edit(Req r, Msg m, String text) {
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
			case "smf": out = html("<html><body><div id=\"upshrinkheader\"></div></body></html>"); break;
			case "phpbb3": out = html("<html><body><div id=\"phpbb\"></div></body></html>"); break;
			case "vb": out = html("<html><head><script src=\"clientscript/vbulletin_global.js\"></script></head><body></body></html>"); break;
			default: out = html("<html><body><p>No forum here.</p></body></html>");
			}
		}
		if (out.cookie != null) ex.getResponseHeaders().add("Set-Cookie", "sid=" + out.cookie + "; Path=/");
		if (out.location != null) ex.getResponseHeaders().add("Location", out.location);
		ex.getResponseHeaders().add("Content-Type", out.type);
		ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(out.body); }
	}

	static void params(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) return;
		for (String kv : raw.split("&")) {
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
			Msg at = posts.get(r.num("pid", 0));
			Topic t = at != null ? at.topic : topics.get(r.num("id", 0));
			if (t == null) return status(404, "No such topic");
			int p = r.q.containsKey("p") || at == null ? pageNo(r, "p", t.posts.size()) : pageOf(at);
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
			boolean done = r.q.containsKey("tid") ? reply(r, topics.get(r.num("tid", 0)), r.get("req_message"))
					: newTopic(r, r.num("fid", 0), r.get("req_subject"), r.get("req_message")) != null;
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
			Msg at = posts.get(r.num("pid", 0));
			Topic t = at != null ? at.topic : topics.get(r.num("id", 0));
			if (t == null) return status(404, "No such topic");
			int p = r.q.containsKey("p") || at == null ? pageNo(r, "p", t.posts.size()) : pageOf(at);
			StringBuilder s = new StringBuilder(pun2Paging(p, pages(t.posts.size()), "viewtopic.php?id=" + t.id + "&amp;p="));
			for (Msg m : page(t.posts, p)) {
				User u = users.get(m.author);
				s.append("<div id=\"p").append(m.id).append("\" class=\"blockpost\"><h2><span><a href=\"viewtopic.php?pid=").append(m.id).append("#p").append(m.id)
						.append("\">").append(m.date).append("</a></span></h2><div class=\"box\"><div class=\"inbox\"><div class=\"postleft\"><dl><dt><strong><a href=\"profile.php?u=")
						.append(m.author).append("\">").append(esc(m.author)).append("</a></strong></dt><dd class=\"usertitle\"><strong>").append(u == null ? "Guest" : esc(u.title))
						.append("</strong></dd><dd class=\"postavatar\">").append(u != null && u.avatar ? "<img src=\"avatars/" + u.name + ".png\" alt=\"\" />" : "")
						.append("</dd></dl></div><div class=\"postright\"><div class=\"postmsg\">").append(text(m)).append("</div></div></div></div></div>\n");
			}
			s.append("<div class=\"postlinksb\"><p>").append(esc(t.subject)).append("</p></div>\n");
			if (r.user != null) s.append(pun2Form(r, "Quick post", "post.php?tid=" + t.id, ""));
			return pun2Page(t.subject, s.toString());
		}
		case "post.php": {
			if (r.user == null) return status(403, "Login first");
			if (!r.post) return pun2Page("Post", pun2Form(r, "Post new topic", "post.php?fid=" + r.num("fid", 0), ""));
			boolean done = r.q.containsKey("tid") ? reply(r, topics.get(r.num("tid", 0)), r.get("req_message"))
					: newTopic(r, r.num("fid", 0), r.get("req_subject"), r.get("req_message")) != null;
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
}
