/*
 * Drives a Pun forum over HTTP that uses CSRF tokens: login first fetches the login page so that
 * _doc can read the token, then posts that token with the credentials. Navigation methods build
 * paths under _url for the inherited Load. Posting relies on _doc.preparePost having read the
 * form's action, token and user from the loaded page, which newTopic and postModify arrange by
 * loading the form page first.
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

/**
 * Connexion pour le réseau Pun
 */
public class PunConnection extends Connection {
	
	@Override
	public boolean login(String user, String pass) throws UfoConnectionException {
		boolean logged = false;
		try {
			_login = user;
			String token = "";
			// init page loggin
			HttpGet get = new HttpGet(_url + "login.php");
			HttpResponse response = null;
			try {
				// Any failure of this first GET, of whatever type, becomes a
				// UfoConnectionException, with no stack trace printed.
				response = _httpclient.execute(get);
			}
			catch (Exception e) {
				throw new UfoConnectionException();
			}
		    HttpEntity entity = response.getEntity();
		    if (entity != null) {
		    	// The login page is parsed into _doc before its body is consumed, because the
		    	// token has to be read from the HTML; with no body the token stays empty.
		    	_doc.init(entity);
		    	token = _doc.getToken();

		    	entity.consumeContent();
		    }
			// end init page loggin
			
			HttpPost httpost = new HttpPost(_url + "login.php");
 
		    List<NameValuePair> nvps = new ArrayList <NameValuePair>();
		    
		    nvps.add(new BasicNameValuePair("req_username", user));
		    nvps.add(new BasicNameValuePair("req_password", pass));
		    nvps.add(new BasicNameValuePair("redirect_url", "index.php"));
		    nvps.add(new BasicNameValuePair("form_sent", "1"));
		    nvps.add(new BasicNameValuePair("csrf_token", token));
		    
		    httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	
		    // Sent through the same _httpclient as the GET, whose cookie store is then used for
		    // the success check below.
		    response = _httpclient.execute(httpost);
		    entity = response.getEntity();
		    
		    if (entity != null) {
		      entity.consumeContent();
		    }

			// Success needs a cookie set by the login answer itself; cookies already held from
			// earlier pages do not count. I/O errors become a UfoConnectionException.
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
	public void getForumRecents() throws UfoConnectionException {
		Load(_url + "search.php?action=show_new");
	}

	@Override
	public void getForumActives() throws UfoConnectionException {
		Load(_url + "search.php?action=show_recent");
	}

	@Override
	public void getForumIndex() throws UfoConnectionException {
		Load(_url + "index.php");
	}

	@Override
	public void getForum(int mode) throws UfoConnectionException {
		Load(_url + "viewforum.php?id=" + mode);
	}

	@Override
	public void reload(int pagenum) throws UfoConnectionException {
		String backup = _current;
		String url = _current;
		
		// Search listings (a _current containing show) are paged on their own address; any other
		// page is paged from the document's getPostUrl, e.g. a base of viewtopic.php?id=5 loads
		// viewtopic.php?id=5&p=3 for page 3.
		if (!_current.contains("show")) {
			url = _doc.getPostUrl();
		}
		
		Load(url + "&p=" + pagenum);
		// _current is put back to its value from before the call, whatever Load did to it.
		_current = backup;
	}

	@Override
	public void getPost(int post) throws UfoConnectionException {
		Load(_url + "viewtopic.php?pid=" + post);
	}

	@Override
	public void postReply(String reply, String subject) throws UfoConnectionException {
		if (_doc.getReplyUrl() != null) {
			try {
				if (_doc.getReplyUrl() != null) {
					// The reply URL is used as is, with no _url prefix, unlike Pun2Connection.
					HttpPost httpost = new HttpPost(_doc.getReplyUrl());
					List<NameValuePair> nvps = new ArrayList <NameValuePair>();
				    
				    nvps.add(new BasicNameValuePair("form_user", _doc.getReplyUser()));
				    nvps.add(new BasicNameValuePair("req_message", reply));
				    nvps.add(new BasicNameValuePair("form_sent", "1"));
				    // The token that preparePost read is sent with every reply, edit and new
				    // topic.
				    nvps.add(new BasicNameValuePair("csrf_token", _doc.getReplyToken()));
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
	public void newTopic(int id, String subject, String reply) throws UfoConnectionException {
		Load(_url + "post.php?fid=" + id);
		_doc.preparePost();
		postReply(reply, subject);
	}

	@Override
	protected long getDelayBeforePost() {
		// 60000 here, against 0 in Pun2Connection; how the value is used is up to the base class.
		return 60000L;
	}

	@Override
	public void postModify(int post, String reply) throws UfoConnectionException {
		// Loads the edit page so that preparePost reads that form, then sends with no subject, so
		// req_subject is left out.
		Load(_url + "edit.php?id=" + post);
		_doc.preparePost();
		postReply(reply, null);
	}

}
