/*
 * Drives an SMF forum over the inherited HTTP client. Browsing methods build index.php addresses
 * and hand them to Load, which fills _doc with the parsed page. login posts the credentials to
 * action=login2. Replies, new topics and edits all go through send, which fetches the post form,
 * copies its hidden values and posts the message to the form's action. newTopic needs a board page
 * to be the last one loaded, postModify and postReply need the thread page still in _doc, and
 * reload moves one page using links SmfDocument found.
 */
package com.solrezo.BBfocLite.impl;

import com.solrezo.BBfocLite.interfaces.Connection;
import com.solrezo.BBfocLite.interfaces.UfoConnectionException;

import java.io.IOException;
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
import org.apache.http.util.EntityUtils;

/**
 * SMF BB Connection
 */
public class SmfConnection extends Connection {

	@Override
	protected long getDelayBeforePost() {
		return 0;
	}

	@Override
	public void getForum(int mode) throws UfoConnectionException {
		// mode is used as the board number, so getForum(5) loads index.php?board=5.0.
		Load(_url + "index.php?board=" + mode + ".0");
	}
	@Override
	public void getForumActives() throws UfoConnectionException {
		Load(_url + "index.php?action=recent");
	}

	@Override
	public void getForumIndex() throws UfoConnectionException {
		Load(_url + "index.php");
	}

	@Override
	public void getForumRecents() throws UfoConnectionException {
		Load(_url + "index.php?action=unread");
	}

	@Override
	public void getPost(int post) throws UfoConnectionException {
	}

	/**
	 * Login smf
	 * @throws UfoConnectionException 
	 */
	public boolean login(String user, String pass) throws UfoConnectionException {
		// Starts false; only the cookie check below can make it true.
		boolean logged = false;
		try {
			_login = user;
			HttpPost httpost = new HttpPost(_url + "index.php?action=login2");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("user", user));
			nvps.add(new BasicNameValuePair("passwrd", pass));
			nvps.add(new BasicNameValuePair("hash_passwrd", pass));
			nvps.add(new BasicNameValuePair("cookielength", "-1"));
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			httpost.addHeader("referer", _url + "index.php?action=login2");
			httpost.addHeader("content-type", "application/x-www-form-urlencoded");
			HttpResponse response = _httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				_doc.init(entity);
				HtmlParser ps = new HtmlParser(_doc.debug());
				// If the answer's first form still posts to login2, the server sent the login form
				// back, so false is returned at once.
				int fm = ps.getFirstElementByType(0, "form");
				if (ps.getAttributeValue(fm, "action").contains("login2")) {
					return false;
				}
				entity.consumeContent();
			}
			// Any cookie in the client's store counts as a session, including ones kept from
			// earlier requests.
			List<Cookie> cookies = _httpclient.getCookieStore().getCookies();
			if (cookies.isEmpty()) {
				logged = false;
			} else {
				logged = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Both failure kinds reach the caller as the same UfoConnectionException; the cause is
			// only printed.
			throw new UfoConnectionException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UfoConnectionException();
		}
		return logged;
	}

	@Override
	public void newTopic(int id, String subject, String reply) throws UfoConnectionException {
		// Posts passes 666 for a board opened by its direct link, so the board is read from the
		// address of the board page last loaded: index.php?board=5.0 gives 5.
		String board = _current.split("board=")[1].split("\\.")[0];
		send(_url + "index.php?action=post;board=" + board, reply, subject);
	}

	@Override
	public void postModify(int post, String reply) throws UfoConnectionException {
		// The post id is its position in the loaded page, so that post's edit link is the first
		// "modify" link after it.
		HtmlParser page = _doc.doc();
		send(page.getAttributeValue(page.getFirstElementByClass(post, "modify"), "href"), reply, null);
	}

	@Override
	public void postReply(String reply, String subject) throws UfoConnectionException {
		// Without a reply link set by SmfDocument.preparePost, nothing is sent and no error is
		// raised.
		if (_doc.getReplyUrl() == null) return;
		send(_doc.getReplyUrl(), reply, subject);
	}

	/**
	 * Opens the post form at formUrl and sends the message with the form's hidden values.
	 */
	private void send(String formUrl, String reply, String subject) throws UfoConnectionException {
		try {
			HttpGet httget = new HttpGet(formUrl);
			HtmlParser ps = new HtmlParser(_httpclient.execute(httget));

			// The form used is the one found by searching again from the first form's position,
			// and its action is the address the message is posted to.
			int psx = ps.getFirstElementByType(0, "form");
			psx = ps.getFirstElementByType(psx, "form");
			String action = ps.getAttributeValue(psx, "action");

			// These hidden inputs are read from the freshly fetched form page, not from _doc, so
			// each send uses values from its own form.
			String topic = ps.getValueByInputName("topic");
			String theSubject = ps.getValueByInputName("subject");
			String replies = ps.getValueByInputName("num_replies");
			String sc = ps.getValueByInputName("sc");
			String seqnum = ps.getValueByInputName("seqnum");
			HttpPost httpost = new HttpPost(action);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("message", reply));
			nvps.add(new BasicNameValuePair("topic", topic));
			nvps.add(new BasicNameValuePair("num_replies", replies));
			
			nvps.add(new BasicNameValuePair("sc", sc));
			nvps.add(new BasicNameValuePair("seqnum", seqnum));
			// A caller's subject goes as req_subject. With null, as postModify passes, the subject
			// already in the form is sent back under subject, so an edit keeps its title.
			if (subject != null)
				nvps.add(new BasicNameValuePair("req_subject", subject));
			else
				nvps.add(new BasicNameValuePair("subject", theSubject));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			// Reading the answer to its end releases the connection for the next request.
			EntityUtils.consume(_httpclient.execute(httpost).getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UfoConnectionException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UfoConnectionException();
		}
	}

	@Override
	public void reload(int page) throws UfoConnectionException {
		// _current is saved and put back so it stays the board address that newTopic reads the
		// board number from, even after moving to another page.
		String backup = _current;
		// A page lower than the current one loads the previous-page link and any other number
		// loads the next-page link, so one call moves a single page: on page 3, reload(2) goes to
		// page 2 and reload(6) goes to page 4.
		if (page < _doc.getPage())
			Load(((SmfDocument) _doc)._prevPageUrl);
		else
			Load(((SmfDocument) _doc)._nextPageUrl);

		_current = backup;
	}
}
