/*
 * Drives a phpBB3-style board over _httpclient: the page getters build a URL under _url and hand
 * it to Load. login fetches the login page to read a token into _doc, then posts the credentials
 * with it. newTopic, postModify and postReply all go through send, which loads the posting form,
 * copies its hidden values, pauses two seconds and posts the message. reload moves back or forward
 * using the page URLs that phpBB3Document.findPages stored, keeping _current unchanged.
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

public class phpBB3Connection extends Connection
{
	
	@Override
	protected long getDelayBeforePost() 
	{
		// No delay is asked for here; send holds its own two-second pause before each post.
		return 0;
	}
	
	@Override
	public void getForum(int mode) throws UfoConnectionException 
	{
		// mode is the forum number, e.g. 8 loads "viewforum.php?f=8".
		Load(_url + "viewforum.php?f=" + mode);
	}
	
	@Override
	public void getForumActives() throws UfoConnectionException 
	{
		Load(_url + "search.php?search_id=active_topics");
	}
	
	@Override
	public void getForumIndex() throws UfoConnectionException 
	{
		Load(_url + "index.php");
	}
	
	@Override
	public void getForumRecents() throws UfoConnectionException 
	{
		Load(_url + "search.php?search_id=newposts");
	}
	
	@Override
	public void getPost(int post) throws UfoConnectionException 
	{
		// Loads the topic page that holds the given post id.
		Load(_url + "viewtopic.php?p=" + post);
	}

	@Override
	public boolean login(String user, String pass) throws UfoConnectionException
	{
		boolean logged = false;

		try 
		{
			// _login is recorded before any request, so it is set even when the login fails.
			_login = user;
			String token = "";
			
    		HttpGet get = new HttpGet(_url + "ucp.php?mode=login");
    		HttpResponse response;
   			try 
   			{
   				response = _httpclient.execute(get);
			} 
   			catch(Exception  e) 
			{
				// Failure of the first request is reported as UfoConnectionException, and so are
				// I/O errors after that.
				throw new UfoConnectionException();
			}

    		HttpEntity entity = response.getEntity();
    		if(entity != null)
    		{
    			// The login page is parsed into _doc so getToken can read its token; with no
    			// entity the token stays empty and an empty sid is sent.
    			_doc.init(entity);
    			token = _doc.getToken();
    			// The login page body is consumed here, before the POST is sent with the same
    			// client.
    			entity.consumeContent();
    		}

    		HttpPost httpost = new HttpPost(_url + "ucp.php?mode=login");
    		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
            nvps.add(new BasicNameValuePair("username", user));
            nvps.add(new BasicNameValuePair("password", pass));
            nvps.add(new BasicNameValuePair("redirectl", "index.php"));
            nvps.add(new BasicNameValuePair("login", "Login"));
            nvps.add(new BasicNameValuePair("sid", token));

            // Encoding the form as UTF-8 keeps non-ASCII user names and passwords intact.
            httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

            HttpResponse response2 = _httpclient.execute(httpost);
            HttpEntity entity2 = response2.getEntity();
            if (entity2 != null)
                entity2.consumeContent();
            List<Cookie> cookies = _httpclient.getCookieStore().getCookies();  
            // Success needs a cookie set by the answer to the POST itself; cookies the board
            // already set, on the login page for one, do not count.
            if (cookies.isEmpty() || !response2.containsHeader("Set-Cookie"))  
                logged = false;
            else  
            	logged = true;

		}
		catch (ClientProtocolException e) 
		{
			// Both protocol and I/O errors print their stack trace and reach the caller as
			// UfoConnectionException.
			e.printStackTrace();
			throw new UfoConnectionException();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			throw new UfoConnectionException();
		}
		
		return logged;
	}		

	@Override
	public void newTopic(int id, String subject, String reply) throws UfoConnectionException {
		send("posting.php?mode=post&f=" + id, reply, subject);
	}

	@Override
	public void postModify(int post, String reply) throws UfoConnectionException {
		// A null subject makes send keep the subject already filled in on the edit form.
		send("posting.php?mode=edit&p=" + post, reply, null);
	}

	@Override
	public void postReply(String reply, String subject) throws UfoConnectionException
	{
		// Nothing is sent unless preparePost found a reply link; that link is relative and send
		// prefixes it with _url.
		if(_doc.getReplyUrl()!=null)
			send(_doc.getReplyUrl(), reply, subject);
	}

	/**
	 * Opens the posting form at formUrl (under _url) and sends the message with its hidden values.
	 */
	private void send(String formUrl, String reply, String subject) throws UfoConnectionException
	{
			try
			{
				HttpGet httget = new HttpGet(_url + formUrl);
				HtmlParser ps = new HtmlParser(_httpclient.execute(httget));
				// The form with id "postform" supplies the action and the hidden values the board
				// expects back: topic_cur_post_id, lastclick, creation_time and form_token.
				int psx = ps.getElementById("postform");
				String action = _doc.strip(ps.getAttributeValue(psx, "action")); 
				String topic = ps.getValueByInputName("topic_cur_post_id");
				String theSubject = _doc.strip(ps.getValueByInputName("subject"));
				String lastclick = ps.getValueByInputName("lastclick");
				String creationtime = ps.getValueByInputName("creation_time");
				String token = ps.getValueByInputName("form_token");
				
	    		HttpPost httpost = new HttpPost(_url + action);
	    		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	            nvps.add(new BasicNameValuePair("message", reply));
	            nvps.add(new BasicNameValuePair("topic_cur_post_id", topic));
	            nvps.add(new BasicNameValuePair("addbbcode20", "100"));
	            nvps.add(new BasicNameValuePair("lastclick", lastclick));
	            nvps.add(new BasicNameValuePair("post", "submit"));
	            nvps.add(new BasicNameValuePair("attach_sig", "on"));
	            nvps.add(new BasicNameValuePair("creation_time", creationtime));
	            nvps.add(new BasicNameValuePair("form_token", token));
		        // An explicit subject wins; otherwise the subject read from the form is posted
		        // unchanged.
		        if(subject!=null)
		        	nvps.add(new BasicNameValuePair("subject", subject));
		        else
		        	nvps.add(new BasicNameValuePair("subject", theSubject));
	
	            httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	            
	            // Nothing notifies this private object, so wait(2000) is a plain pause of up to
	            // two seconds between loading the form and posting; an interrupt only ends the
	            // pause early.
	            Object obj = new Object(); 
	            synchronized (obj) 
	            {
	        			   try { obj.wait(2000); } catch (InterruptedException e) {}
	            }

	            // Reading the answer to its end releases the connection for the next request.
	            EntityUtils.consume(_httpclient.execute(httpost).getEntity());
				
			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
				throw new UfoConnectionException();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				throw new UfoConnectionException();
			}
	}

	@Override
	public void reload(int page) throws UfoConnectionException
	{
		// _current is restored after Load so that changing page does not replace it.
		String backup = _current;
		// A page below the document's current one loads _prevPageUrl, any other loads
		// _nextPageUrl; e.g. on page 3, reload(2) goes back.
		if(page<_doc.getPage())
			Load(_url + ((phpBB3Document)_doc)._prevPageUrl);
		else
			Load(_url + ((phpBB3Document)_doc)._nextPageUrl);
		_current = backup;
	}

}
