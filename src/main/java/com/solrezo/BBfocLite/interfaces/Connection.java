/*
 * Holds the HTTP client and board document for one forum engine, and fetches pages into that
 * document. makeInstance builds the shared instance and its document for an engine number through
 * ConnectionFactory, and duplicate makes another connection of the same type that shares client,
 * document and login. Load sends a GET and hands the body to the document's init, turning failures
 * into UfoConnectionException; reload and getForum are built on Load. CheckForumEngine probes a
 * URL with its own client to choose an engine number, and getNewPost reads a post id from a
 * redirect.
 */
package com.solrezo.BBfocLite.interfaces;

import com.solrezo.BBfocLite.impl.HtmlParser;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class Connection
{
	/**
	 * Engine number set by ConnectionFactory.build; duplicate uses it to build the same subclass
	 * again.
	 */
	public int _type = 0;

	/**
	 * Shared instance set by makeInstance, null until that has run.
	 */
	protected static Connection _me = null;
	protected DefaultHttpClient _httpclient = null;
	protected String _url = "";
	protected String _current = "";
	protected String _login = "";
	protected BoardDocument _doc;
	/**
	 * Millisecond time, set by setTimeBeforePost to the current time plus getDelayBeforePost.
	 */
	protected long _timeBeforePost;
	protected abstract long getDelayBeforePost();

	/******************************************
	 * 
	 * these must be overloaded
	 * 
	 *********************************************/
	public abstract void getForumIndex() throws UfoConnectionException;
	public abstract void getForumRecents()throws UfoConnectionException;
	public abstract void getForum(int forumId) throws UfoConnectionException;
	public abstract void getForumActives() throws UfoConnectionException;
	
	public abstract void getPost(int pid) throws UfoConnectionException;
	public abstract void postReply(String text, String token) throws UfoConnectionException;
	public abstract boolean login(String user, String password) throws UfoConnectionException;

	public abstract void postModify( int pid, String content )throws UfoConnectionException ;

	public abstract void newTopic(int forumId, String title, String text)throws UfoConnectionException;

	public abstract void reload(int pageId)throws UfoConnectionException;




	/************************************************
	 * The base init, for getting the httpClient..
	 */
	
	public static void makeInstance(int engine)
	{
		// The connection and its document come from the same engine number, so their types match.
		_me = ConnectionFactory.build(engine);
		_me._doc = ConnectionFactory.buildDoc(engine); 
	}
	
	public static Connection getInstance()
	{
		return _me;
	}
	
	/**
	 * The copy shares this client and document objects rather than new ones, so cookies and the
	 * parsed page are common to both; _current is not copied and starts empty.
	 */
	public Connection duplicate()
	{
		Connection c = ConnectionFactory.build(_type);

		c._httpclient = _httpclient;
		c._url = _url;
		c._doc = _doc;
		c._login = _login;
		c._timeBeforePost = _timeBeforePost;
		c._backupPost = _backupPost;

		return c;
		
	}
	
	public BoardDocument getDocument(){return _doc;}
	
	public Connection()
	{
		_httpclient = new DefaultHttpClient();
	}

	/**
	 * Replaces the client made by the constructor, so cookies gathered so far are dropped; the new
	 * params give a 15 second limit for connecting and for each socket read.
	 */
	public void Init()
	{
		_httpclient = new DefaultHttpClient();
		HttpParams my_httpParams = new BasicHttpParams();

		//block the connection at most this time
		HttpConnectionParams.setConnectionTimeout(my_httpParams, 15000);
		//block each packet at most this time
		HttpConnectionParams.setSoTimeout(my_httpParams, 15000);
		_httpclient.setParams(my_httpParams);
	}

	public String getLogin(){return _login;}
	public void setBaseUrl(String base){_url=base;}
	protected void Load(String url) throws UfoConnectionException
	{
		// Set before the request, so it changes even when the load fails.
		_current = url;
		
		try
		{
			HttpGet get = new HttpGet(url);
		
			HttpResponse response;
			try
			{
				// Any failure to execute becomes UfoConnectionException, and so does an error while
				// reading the body.
				response = _httpclient.execute(get);
			}
			catch(Exception e)
			{
				throw new UfoConnectionException();
			}
		
			HttpEntity entity = response.getEntity();
		
			// With no body the document keeps the page it already had.
			if (entity != null)
			{
				_doc.init(entity);
				// Passes the base URL, not the URL just loaded.
				_doc.setUrl(_url);
			}
		}
		catch (ClientProtocolException e1)
		{
			e1.printStackTrace();
			throw new UfoConnectionException();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			throw new UfoConnectionException();
		}
	}

	public void reload(String url) throws UfoConnectionException
	{
		// Loads into the document while keeping the recorded current page; if Load throws, the
		// restore is skipped and _current holds url.
		String backup = _current;
		Load(url);
		_current = backup;
		
	}
	
	// i hate those special cases
	public int _backupPost = 0;

	/**
	 * Reads the post id from the fragment of the Location header. For example,
	 * "viewtopic.php?id=3#p1234" gives 1234. Without a numeric fragment, the last post of the
	 * current page is taken.
	 */
	public int getNewPost(String redirect)
	{
		int result = 0;
		try
		{
			HttpGet get = new HttpGet(redirect);

			get.addHeader("referer",_url+"search.php?action=show_new");
			get.addHeader("Connection", "keep-alive");

			HttpResponse response = _httpclient.execute(get);

			HttpEntity entity = response.getEntity();

			if(response.containsHeader("location"))
			{
				String[] location = response.getHeaders("location")[0].getValue().split("#");
				// replace removes every "p", so a fragment "p1234" gives "1234", which passes the
				// digit check.
				if(location.length > 1 && location[1].replace("p", "").matches("\\d+"))
					result = Integer.parseInt(location[1].replace("p", ""));
			}
			// Also reached when there is no location header at all.
			if(result == 0)
			{
				result = _doc.getLastPost();
			}
		
			// Consuming the body lets the client reuse the connection.
			if (entity != null)entity.consumeContent();
		}
		catch (ClientProtocolException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		// Stays 0 if the request fails before the fallback to the last post runs.
		return result;			
	}
	public void getForum(String link) throws UfoConnectionException
	{
		// Absolute links load as given; others are appended to the base URL with no separator
		// added.
		if(link.contains("http://") || link.contains("https://"))
		{
			Load(link);
		}
		else
		{
			Load(_url+link);	
		}
	}

	/**
	 * Returns 0 when the request fails or no marker matches. Checks run in order, so a page with
	 * both "brd-main" and "punwrap" gives 1. The numbers are the ones ConnectionFactory maps to
	 * engine classes.
	 */
	public static int CheckForumEngine(CharSequence url)
	{
		try
		{
			int mode = 0;
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url.toString());
			HttpResponse response;

			try
			{
				response = client.execute(get);
			}
			catch(Exception e)
			{
				return 0;
			}

			HtmlParser parser = new HtmlParser(response);
			// The parser is built from the response before the client is shut down.
			client.getConnectionManager().shutdown();

			if(parser.getElementById("brd-main") != -1)
			{
				mode = 1;
			}
			else if(parser.getElementById("punwrap") != -1)
			{
				mode = 2;
			}					
			else if(parser.getElementById("upshrinkheader") != -1)
			{
				mode = 3;
			}
			else if(parser.debug().contains("phpbb3"))mode = 4;
			else if(parser.getElementById("phpbb") != -1)mode = 4;
			else if(parser.debug().contains("vbulletin"))mode=5;
			
			return mode;
		}
		catch (ClientProtocolException e1){e1.printStackTrace();}
		catch (IOException e1){e1.printStackTrace();}
		return 0;			
	}
	
	public long getTimeBeforePost(){return _timeBeforePost;}
	public void setTimeBeforePost(){_timeBeforePost = System.currentTimeMillis()+getDelayBeforePost();}
	public String getUrl()
	{
		return _url;
	}
}
