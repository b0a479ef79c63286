/*
 * Drives a Pun forum over HTTP. Each navigation method builds a path under _url and passes it to
 * the inherited Load, while login and posting send URL-encoded forms through the shared
 * _httpclient. Posting depends on the loaded document: newTopic and postModify first load the form
 * page and call _doc.preparePost, so that postReply can read the form's action and user from it.
 * The reload overloads fetch another page while leaving _current as it was.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * Connexion pour le réseau Pun
 */
public class Pun2Connection extends Connection {

	@Override
	protected long getDelayBeforePost() {
		return 0;
	}

	@Override
	public void getForum(int mode) throws UfoConnectionException {
		// The forum number goes straight into the id query parameter, e.g. mode 4 loads
		// viewforum.php?id=4.
		Load(_url + "viewforum.php?id=" + mode);
	}

	@Override
	public void getForumActives() throws UfoConnectionException {
		Load(_url + "search.php?action=show_24h");
	}

	@Override
	public void getForumIndex() throws UfoConnectionException {
		Load(_url + "index.php");
	}

	@Override
	public void getForumRecents() throws UfoConnectionException {
		Load(_url + "search.php?action=show_new");
	}

	@Override
	public void getPost(int post) throws UfoConnectionException {
		Load(_url + "viewtopic.php?pid=" + post);
	}

	@Override
	public boolean login(String user, String pass) throws UfoConnectionException {
		// The login form is posted once, with no preliminary GET and no CSRF token, unlike
		// PunConnection; redirect_url points back to the index under _url.
		boolean logged = false;
		try {
			_login = user;
			HttpPost httpost = new HttpPost(_url + "login.php?action=in");
 
		    List<NameValuePair> nvps = new ArrayList <NameValuePair>();
		    
		    nvps.add(new BasicNameValuePair("req_username", user));
		    nvps.add(new BasicNameValuePair("req_password", pass));
		    nvps.add(new BasicNameValuePair("redirect_url", _url + "index.php"));
		    nvps.add(new BasicNameValuePair("form_sent", "1"));
		    
		    httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	
		    HttpResponse response = _httpclient.execute(httpost);
		    HttpEntity entity = response.getEntity();
		    
		    if (entity != null) {
		      // The body is consumed and discarded; only the response headers and the client's
		      // cookie store decide the result.
		      entity.consumeContent();
		    }

			// Success needs a cookie set by the answer to the POST itself; cookies already held
			// from earlier pages do not count. Network errors become a UfoConnectionException.
			List<Cookie> cookies = _httpclient.getCookieStore().getCookies();
			
			if (cookies.isEmpty() || !response.containsHeader("Set-Cookie")){
				logged = false;
			}
			else {
				logged = true;
			}
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UfoConnectionException();
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new UfoConnectionException();
		} 
		
		return logged;
	}

	@Override
	public void newTopic(int id, String subject, String reply) throws UfoConnectionException {
		// Loading the new-topic page first lets preparePost read the form action and user from it;
		// postReply then sends the subject along with the message.
		Load(_url + "post.php?fid=" + id);
		_doc.preparePost();
		postReply(reply, subject);
	}

	@Override
	public void postModify(int post, String reply) throws UfoConnectionException {
		Load(_url + "edit.php?id=" + post);
		_doc.preparePost();
		postReply(reply, null);
	}

	@Override
	public void postReply(String reply, String subject) throws UfoConnectionException {
		if (_doc.getReplyUrl() != null) {
			try {
				if (_doc.getReplyUrl() != null) {
					// The reply URL is treated as relative and prefixed with _url, whereas
					// PunConnection posts to it as is.
					HttpPost httpost = new HttpPost(_url + _doc.getReplyUrl());
					List<NameValuePair> nvps = new ArrayList <NameValuePair>();
				    
				    nvps.add(new BasicNameValuePair("form_user", _doc.getReplyUser()));
				    nvps.add(new BasicNameValuePair("req_message", reply));
				    nvps.add(new BasicNameValuePair("form_sent", "1"));
				    if (subject != null) {
				    	nvps.add(new BasicNameValuePair("req_subject", subject));
				    }

				    httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			
				    HttpResponse response = _httpclient.execute(httpost);
				    HttpEntity entity = response.getEntity();
				    if (entity != null) {
				      entity.consumeContent();
				    }
				}
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
				throw new UfoConnectionException();
			} 
			catch (IOException e) {
				e.printStackTrace();
				throw new UfoConnectionException();
			} 
		}
		
	}

	@Override
	public void reload(int page) throws UfoConnectionException {
		String backup = _current;
		
		// _current is assumed to carry a query string already, so the page is appended, e.g.
		// ...viewforum.php?id=3 becomes ...viewforum.php?id=3&p=2.
		Load(_current + "&p=" + page);
		// Putting the saved value back leaves _current as it was before the call, whatever Load
		// did to it, so a later reload builds on the unpaged address.
		_current = backup;
	}

	@Override
	public void reload(String url) throws UfoConnectionException {
		String backup = _current;
		
		Load(_url + url);
		_current = backup;
		

	}

}
