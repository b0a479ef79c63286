/*
 * Holds one fetched forum page. init reads an HTTP entity body into an HtmlParser kept in _doc,
 * and the abstract methods (findPages, findPosts, preparePost and others) are left to subclasses.
 * Posts are stored in _elements keyed by post id, and getPost and getElements read them back. The
 * page, reply and post state sit in protected fields that subclasses can set and public getters
 * return. The forum name, description and login getters return copies, while getElements returns
 * the live table.
 */
package com.solrezo.BBfocLite.interfaces;

import android.text.Html;

import com.solrezo.BBfocLite.impl.HtmlParser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public abstract class BoardDocument
{
	private String _forumName = "";
	protected String _forumDesc = "";
	protected String _forumLogin = "";
	
	public String strip(String item){
	    // fromHtml decodes entities once, and the replace catches a leftover "&amp;". For example,
	    // "&amp;amp;" decodes to "&amp;" and then becomes "&".
	    return Html.fromHtml(item).toString().replace("&amp;", "&");	
	}
	public void setForumDesc(String desc)						{_forumDesc=desc;}
	public String getForumDesc()								{return new String(_forumDesc);}
	
	public void setForumName(String name)						{_forumName=name;}
	public String getForumName()								{return new String(_forumName);}
	
	public String getForumLogin()								{return new String(_forumLogin);}
	
	/**
	 * Returns null when no post with this id is in the table, as Hashtable.get does for a missing
	 * key.
	 */
	public PostElement getPost(int pid)							{return _elements.get(pid);}

	public boolean allowReply()									{return _allowReply;}
	public String getReplyUrl()									{return this._replyUrl;}
	public String getReplyUser()								{return this._replyUser;}
	public String getReplyToken()								{return this._replyToken;}
	public int getLastPost()									{return _lastPost;}
	/**
	 * Returns the live table, not a copy, so changes made by a caller show up in this document.
	 */
	public Hashtable<Integer,PostElement>getElements()			{return _elements;}

	protected String _url = "";
	public void setUrl(String url){_url=url;}

	/**
	 * Needs init to have run first, because _doc is null until then.
	 */
	public String debug(){return _doc.debug();}
	
	public abstract void preparePost();

	protected HtmlParser _doc = null;
	protected int _pageCourante = 0;
	protected boolean _hasNextPage = false;

	// for posts...
	protected String _replyUrl;
	protected String _replyUser;
	protected String _replyToken;
	protected boolean _allowReply;

	protected PostElement _prevPost = null;
	protected int _lastPost = 0;
	protected String _html = "";
	/**
	 * Keyed by post id; a Hashtable rejects null keys and null values.
	 */
	protected Hashtable<Integer,PostElement> _elements = new Hashtable<Integer, PostElement>();

	public abstract String getToken();
	public abstract String getPostUrl();
	public abstract List<NewPostItem> findNewPosts(boolean thisTopic);
	public abstract void findPages();
	public abstract void findPosts();
	
	/*************************
	 * 
	 * 
	 * pages stuff
	 * 
	 * 
	 *********************************/


	public boolean hasNextPage(){return _hasNextPage;}
	public int getPage(){return _pageCourante;}

	/*************************
	 * 
	 * 
	 * post items
	 * 
	 * 
	 *********************************/
	
	
	public void init(HttpEntity entity) throws ParseException, IOException
	{
		// Reads the whole body into one string, using the charset the entity declares or
		// ISO-8859-1 if it declares none.
		_doc = new HtmlParser(EntityUtils.toString(entity));
	}

	public HtmlParser doc()
	{
		return _doc;
	}

}
