/*
 * Drives the VB forum pages through the inherited HTTP client and Load. login fetches index.php to
 * read a security token, then posts the username with the MD5 hex of the password. It counts as a
 * success only if the answer no longer contains the MD5 password field and itself set a cookie.
 * newTopic and postModify load the form page before calling send, because send reads the t, p and
 * loggedinuser values from whatever page _doc holds. reload adds a page parameter to the current
 * address.
 */
package com.solrezo.BBfocLite.impl;

import com.solrezo.BBfocLite.interfaces.Connection;
import com.solrezo.BBfocLite.interfaces.UfoConnectionException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

public class VBConnection extends Connection {

	@Override
	protected long getDelayBeforePost() {
		return 0;
	}

	public void getForum(int mode) throws UfoConnectionException {
		// mode is the forum id, so getForum(12) loads forumdisplay.php?f=12.
		Load(_url + "forumdisplay.php?f=" + mode);
	}

	public void getForumActives() throws UfoConnectionException {
		Load(_url + "search.php?do=getdaily");
	}

	public void getForumIndex() throws UfoConnectionException {
		Load(_url + "index.php");
	}

	public void getForumRecents() throws UfoConnectionException {
		Load(_url + "search.php?do=getnew");
	}

	public void getPost(int post) throws UfoConnectionException {
		Load(_url + "showthread.php?t=" + post);
	}

	/**
	 * Login VB
	 * @throws UfoConnectionException 
	 */
	public boolean login(String user, String pass)
			throws UfoConnectionException {

		boolean logged = false;
		try {
			_login = user;
			// Stays empty if index.php gives no body, and is then posted as an empty
			// securitytoken.
			String token = "";
			HttpGet get = new HttpGet(_url + "index.php");
			HttpResponse response;
			try {
				response = _httpclient.execute(get);
			}
			catch (Exception e) {
				// Any failure fetching the index page, runtime ones included, becomes
				// UfoConnectionException here without reaching the outer catches.
				throw new UfoConnectionException();
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				_doc.init(entity);
				token = _doc.getToken();
				entity.consumeContent();
			}
			HttpPost httpost = new HttpPost(_url + "login.php?do=login");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("vb_login_username", user));
			// The plain password field is sent empty; the password travels only as its MD5 hex in
			// the two md5 fields.
			nvps.add(new BasicNameValuePair("vb_login_password", ""));
			nvps.add(new BasicNameValuePair("s", ""));
			nvps.add(new BasicNameValuePair("securitytoken", token));
			nvps.add(new BasicNameValuePair("do", "login"));
			nvps.add(new BasicNameValuePair("vb_login_md5password", md5Encode(pass)));
			nvps.add(new BasicNameValuePair("vb_login_md5password_utf", md5Encode(pass)));

			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			httpost.addHeader("referer", _url + "index.php?action=login2");
			httpost.addHeader("content-type", "application/x-www-form-urlencoded");
			response = _httpclient.execute(httpost);
			entity = response.getEntity();
			if (entity != null) {
				_doc.init(entity);
				// If the answer still contains the MD5 password input, the login form came back
				// and false is returned at once.
				if (_doc.debug().indexOf("name=\"vb_login_md5password\"") != -1) return false;
				entity.consumeContent();
			}

			// A cookie must come with the login answer itself; those set by the index page do
			// not count.
			List<Cookie> cookies = _httpclient.getCookieStore().getCookies();
			if (cookies.isEmpty() || !response.containsHeader("Set-Cookie")) {
				logged = false;
			} else {
				logged = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UfoConnectionException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UfoConnectionException();
		}
		return logged;
	}

	public void newTopic(int id, String subject, String reply) throws UfoConnectionException {
		Load(_url + "newthread.php?do=newthread&f=" + id);
		// Loading the form page first makes it the page that formAction, getToken and send's
		// hidden values are read from.
		send(formAction(), _doc.getToken(), reply, subject);
	}

	public void postModify(int post, String reply) throws UfoConnectionException {
		Load(_url + "editpost.php?do=editpost&p=" + post);
		send(formAction(), _doc.getToken(), reply, null);
	}

	/** The action of the vbform form on the page last loaded. */
	private String formAction() {
		HtmlParser page = _doc.doc();
		// Reads the page last loaded, so it must come after the Load of the form page.
		return _doc.strip(page.getAttributeValue(page.getElementById("vbform"), "action"));
	}

	public void postReply(String reply, String subject) throws UfoConnectionException {
		if (_doc.getReplyUrl() == null) return;
		// The reply address and token come from _doc, so the thread page they were found on must
		// still be loaded. t, p and loggedinuser are read from that same page.
		send(_doc.getReplyUrl(), _doc.getReplyToken(), reply, subject);
	}

	private void send(String action, String token, String reply, String subject) throws UfoConnectionException {
		try {
			// Here the action is relative and is prefixed with _url.
			HttpPost httpost = new HttpPost(_url + action);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("securitytoken", token));
			nvps.add(new BasicNameValuePair("fromquickreply", "2"));
			nvps.add(new BasicNameValuePair("s", ""));
			nvps.add(new BasicNameValuePair("do", "postreply"));
			// Hidden values come from the page in _doc, not from a fresh fetch.
			nvps.add(new BasicNameValuePair("t", _doc.doc().getValueByInputName("t")));
			nvps.add(new BasicNameValuePair("p", _doc.doc().getValueByInputName("p")));
			nvps.add(new BasicNameValuePair("loggedinuser", _doc.doc().getValueByInputName("loggedinuser")));
			nvps.add(new BasicNameValuePair("message", reply));
			if (subject != null) {
				nvps.add(new BasicNameValuePair("title", subject));
			}
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = _httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UfoConnectionException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UfoConnectionException();
		}
	}

	public void reload(int page) throws UfoConnectionException {
		String backup = _current;
		// The page number is appended to the current address, so a current address ending in
		// forumdisplay.php?f=3 with page 2 becomes forumdisplay.php?f=3&page=2. Putting _current
		// back afterwards keeps the next call from adding a second page parameter.
		Load(_current + "&page=" + page);
		_current = backup;
	}

	private String md5Encode(String password) {
		// getBytes uses the platform's default charset, so the hash of a non-ASCII password
		// depends on that encoding.
		byte[] uniqueKey = password.getBytes();
		byte[] hash = null;
		try {
			hash = MessageDigest.getInstance("MD5").digest(uniqueKey);
		} catch (NoSuchAlgorithmException e) {
			throw new Error("No MD5 support in this fuckin VM.");
		}
		StringBuilder hashString = new StringBuilder();
		for (int i = 0; i < hash.length; i++) {
			// toHexString gives eight digits for a negative byte, so only the last two are kept:
			// -102 gives ffffff9a, which is kept as 9a. A one-digit result such as 5 is padded to
			// 05, so the 16 bytes always give 32 lowercase hex digits.
			String hex = Integer.toHexString(hash[i]);
			if (hex.length() == 1) {
				hashString.append('0');
				hashString.append(hex.charAt(hex.length() - 1));
			} else {
				hashString.append(hex.substring(hex.length() - 2));
			}
		}
		return hashString.toString();
	}
}
