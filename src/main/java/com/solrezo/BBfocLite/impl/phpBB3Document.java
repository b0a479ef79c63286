/*
 * Reads phpBB3-style board pages parsed into _doc. findNewPosts lists forums from "topiclist
 * forums" and then topics from "topiclist topics". findPages reads the current page, whether
 * another page follows, and neighbour page links into _prevPageUrl and _nextPageUrl, which
 * phpBB3Connection.reload loads. findPosts builds a chain of PostElements from "postbody" blocks,
 * then preparePost finds the reply link.
 */
package com.solrezo.BBfocLite.impl;

import com.solrezo.BBfocLite.interfaces.BoardDocument;
import com.solrezo.BBfocLite.interfaces.NewPostItem;
import com.solrezo.BBfocLite.interfaces.PostElement;

import java.util.ArrayList;
import java.util.List;

public class phpBB3Document extends BoardDocument
{
	   /**
	    * Both URLs are written by findPages only when a matching link is found, and are not
	    * cleared there, so a value from an earlier page can remain.
	    */
	   public String _nextPageUrl;
	   public String _prevPageUrl;
	
	@Override
	public List<NewPostItem> findNewPosts(boolean newp) 
	{
    	// <ul class="topiclist forums">
    	// <ul class="topiclist topics">
		List<NewPostItem> items = new ArrayList<NewPostItem>();
	    for(int ix=0;ix<=1;ix++)
	    {		
			// The argument is overwritten: pass 0 lists forums (flagged true), pass 1 lists
			// topics, so every call returns both.
			newp = (ix==0)? true : false;
			Integer[] topics = _doc.getPosElementsByClass(newp?"topiclist forums":"topiclist topics");
		
	       	for(int i=0;i<topics.length;i++)
	       	{
	        	int topiclist = topics[i];
	    		int fintopiclist = _doc.getEndTag(topiclist);
	    		// Walks the list's li siblings until the list's end tag or a result of 0.
	    		for(int topic = _doc.getFirstElementByType(topiclist, "li");topic<fintopiclist && topic>0;topic = _doc.getNextSibling(topic))
	    		{
		    		String user = "";
		    		String subtitle = "";
		    		String titre; 
		    		String link;
		    		if(!newp)
		       		{
		    			// For a topic, the "topictitle" element gives the title and the element
		    			// just before the dt's end tag gives the subtitle; the first anchor in
		    			// "lastpost" gives the user and the anchor after it gives the link.
		    			int a = _doc.getFirstElementByClass(topic, "topictitle");
		    			titre = _doc.getContent(a); 
		    			int l1 = _doc.getFirstElementByType(topic, "dt");
		    			l1 = _doc.getEndTag(l1);
		    			l1 = _doc.getPrev(l1);
		    			subtitle = _doc.getContent(l1);
		    			int dd = _doc.getFirstElementByClass(topic, "lastpost");
		    			int a1 = _doc.getFirstElementByType(dd, "a");
		    			user = _doc.getContent(a1);
		    			a1 = _doc.getNextSibling(a1);
		    			link = _doc.getAttributeValue(a1, "href");
		    		}
		    		else
		    		{
		    			// For a forum, the "forumtitle" anchor gives both title and link.
		    			int a = _doc.getFirstElementByClass(topic, "forumtitle");
		    			titre = _doc.getContent(a); 
		    			link = _doc.getAttributeValue(a, "href");
		    		}
		    		items.add(new NewPostItem(strip(titre), link, strip(user), subtitle, newp));
	    		}
	       	}
	    }
    	return items;
	}

	@Override
	public void findPages() 
	{	
		_pageCourante = 0;
		_hasNextPage = false;
	    // Searches the whole document from position 0, falling back to the class "rightside
	    // pagination".
	    int pagin = _doc.getFirstElementByClass(0, "pagination");
	    
	    //links-icons
	    if(pagin==0)
	    	pagin = _doc.getFirstElementByClass(0, "rightside pagination");
	    	
        if(pagin!=0)
        {
        		try
            	{
            		int first = _doc.getFirstElementByType(pagin, "strong");
            		// The two strong elements read as current and last page: e.g. 2 and 5 give
            		// page 2 with a next page, while 5 and 5 give none.
            		int second = _doc.getFirstElementByType(first+2, "strong");
            		int ifirst = Integer.parseInt(strip(_doc.getContent(first)));
            		int isecond = Integer.parseInt(strip(_doc.getContent(second)));
            		_pageCourante = ifirst;
            		_hasNextPage = (ifirst < isecond);
            		
            		// <li><a href="./viewtopic.php?f=8&amp;t=41&amp;start=16">2</a></li>
            		// <li class="dot">…</li>
            		// <li><a href="./viewtopic.php?f=8&amp;t=41&amp;start=90" class="page-jump"
            		
        		    int link = _doc.getFirstElementByType(second, "a");
        		    // Links are read only inside the pagination block; one numbered below the
        		    // current page becomes the previous URL and any other the next URL. On page 2
        		    // with links 1 and 3, 1 sets _prevPageUrl and 3 sets _nextPageUrl.
        		    if(link<_doc.getEndTag(pagin))
        		    {
        		    	first = Integer.parseInt(strip(_doc.getContent(link)));
        		    	if(first<_pageCourante)
        		    		_prevPageUrl = strip(_doc.getAttributeValue(link, "href"));
        		    	else
          		    		_nextPageUrl = strip(_doc.getAttributeValue(link, "href"));

        		    	first++;
            		    // The next anchor is searched from the first link and classified the same
            		    // way.
            		    link = _doc.getFirstElementByType(link, "a");
            		    if(link<_doc.getEndTag(pagin))
            		    {
                	    	first = Integer.parseInt(strip(_doc.getContent(link)));
                	    	if(first<_pageCourante)
                	    		_prevPageUrl = strip(_doc.getAttributeValue(link, "href"));
                	    	else
                  		    	_nextPageUrl = strip(_doc.getAttributeValue(link, "href"));
                  		}
        		    }
        		}
        		catch(NumberFormatException e)
        		{
        			
        		}
        }
	}

	@Override
	public void findPosts()
	{		
 	   	_elements.clear();
 	   	_prevPost = null;
 	
	   	// Each "postbody" element is read as one post.
	   	Integer[] heads = _doc.getPosElementsByClass("postbody");
	   	for(int i=0;i<heads.length;i++)
	   	{
		   int head = heads[i];

		   String title = "";
		   String date = "";

		   
	       String avatar = "";
	       
	       int h3 = _doc.getFirstElementByType(head, "h3");
		   String sid = _doc.getAttributeValue(_doc.getFirstElementByType(h3, "a"), "href");
		   // The post id comes from the fragment of the h3 anchor's href, e.g. "...#p123" gives
		   // "#p123" and then 123.
		   sid = sid.substring(sid.indexOf("#"));
		   int id = Integer.parseInt(sid.replace("#p", ""));
		   int pauth = _doc.getFirstElementByClass(head, "author");
		   // The author's name is the first strong element searched from the "author" element.
		   String name = _doc.getContent(_doc.getFirstElementByType(pauth, "strong"));
		   
  	      String html = _doc.getContent(_doc.getFirstElementByClass(head, "content"));
  	      
  	      int profile = _doc.getFirstElementByClass(head, "postprofile");
  	      // The avatar img must lie before the end of "postprofile"; its src is kept as given,
  	      // with no _url prefix.
  	      int xava = _doc.getFirstElementByType(profile, "img");
  		  if(xava>0 && xava < _doc.getEndTag(profile))
 			      avatar = _doc.getAttributeValue(xava, "src");
		      
		      // Posts are chained by id through the previous post's id and setNext, exactly as
		      // pages are read; _lastPost ends as the final post's id.
		      PostElement pe = new PostElement(id, strip(name), strip(date), html, strip(html), strip(title), avatar, _prevPost==null?0:_prevPost.getPid());
		      if(_prevPost!=null)
		    	  _prevPost.setNext(id);
		      _lastPost = id;
		      _elements.put(id, pe);
		      _prevPost = pe;
	   	}
   	
	    preparePost();
	}
	
	@Override
	public String getPostUrl() {
		return null;
	}

	@Override
	public String getToken() {
		// Returns the value of the "sid" input, or an empty string before any page has been
		// parsed.
		return (_doc!=null)?_doc.getValueByInputName("sid"): "";
	}

	@Override
	public void preparePost() 
	{
		_allowReply = false;
    	// Replies are allowed only when a "reply-icon" element exists; the first anchor after it
    	// gives the reply URL, and no token is kept.
    	int form = _doc.getFirstElementByClass(0, "reply-icon");
    	if(form>0)
    	{
    		int a = _doc.getFirstElementByType(form, "a");
    		_replyUrl = strip(_doc.getAttributeValue(a, "href"));
    		_replyToken = "";
    		_replyUser = "";
    		_allowReply = true;
    	}
	}
}
