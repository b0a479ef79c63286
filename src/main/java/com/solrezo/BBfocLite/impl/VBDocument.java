/*
 * Reads a board page that is already parsed into _doc, locating elements by class, id and tag type
 * and comparing their positions. findNewPosts gathers subforum links from "alt1active" cells, then
 * thread entries from "alt1" cells whose id names a thread title. findPages sets the current page
 * and whether a next page exists from the "pagenav" block. findPosts turns each "tborder" block
 * whose id holds "post" into a PostElement chained to its neighbours by id, then calls
 * preparePost, which reads the reply form's action and security token.
 */
package com.solrezo.BBfocLite.impl;

import com.solrezo.BBfocLite.interfaces.BoardDocument;
import com.solrezo.BBfocLite.interfaces.NewPostItem;
import com.solrezo.BBfocLite.interfaces.PostElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class VBDocument extends BoardDocument
{ 
	@Override
	public List<NewPostItem> findNewPosts(boolean newp) 
	{	
    	//<tr><td class="alt1active optiontitle"><a href=forumdisplay.php?60-General
    	List<NewPostItem> items = new ArrayList<NewPostItem>();
    	
    	// Each "alt1active" cell is taken as a subforum entry: the first anchor searched from the
    	// cell gives the title and link, and the user stays empty.
    	Integer[] topics = _doc.getPosElementsByClass("alt1active");
    	if(topics.length>0)
    	{
     	   for(int i=0;i<topics.length;i++)
    	   {
       		int topic = topics[i];
    		int topictag = _doc.getFirstElementByType(topic, "a");
    		String titre = _doc.getContent(topictag); 
    		String user = "";
    		String link = _doc.getAttributeValue(topictag, "href");
       	    boolean subforum = true;
	       	items.add(new NewPostItem(strip(titre), link, strip(user), "", subforum));
    		
    		int next = _doc.getNextSibling(topic);
    	   }
    	}
    	
    	// Second pass: only "alt1" cells whose id contains "threadtitle" are read as threads, so
    	// other cells sharing that class add no entry.
    	topics = _doc.getPosElementsByClass("alt1");
    	if(topics.length>0)
    	{
     	   for(int i=0;i<topics.length;i++)
    	   {
       		int topic = topics[i];
       		
       		/*
          		<td id="td_threadtitle_463" title="..." >
           		<div class="threadinfo">
    	      	<a  class="title" id="thread_title_463" href="showthread.php?73-...</a>
     			<div class="threadmeta">
            	<div class="author">
           		<span class="label">Par <a href="membres/...">...</a>, </span>
         		<span class="label">il y a <a  title="..." class="time" rel="nofollow">2 heures</a></span><span class="threadcredit">, avec 52 lectures et
*/
            	   String tid = _doc.getAttributeValue(topic, "id");
            	   if(tid.contains("threadtitle"))
            	   {
            		   // For example the cell id "td_threadtitle_463" becomes "thread_title_463",
            		   // the id of the anchor that carries the title and link.
            		   tid = "thread_title"+tid.replace("td_threadtitle", "");
        	    	   int topictag = _doc.getElementById(tid);
    	    		   String titre = _doc.getContent(topictag); 
        	    	   String link = _doc.getAttributeValue(topictag, "href");
            		   int linktag = _doc.getNextSibling(topictag);
            		   
            		   // When a span follows the title anchor, the link is taken instead from the
            		   // element just before that span's end tag.
            		   if(_doc.getType(linktag).equals("span"))
            		   {
            			   linktag = _doc.getEndTag(linktag);
            			   linktag = _doc.getPrev(linktag);
                		   link = _doc.getAttributeValue(linktag, "href");
                		   System.out.println(strip(link));
            		   }
            		   
	        	       String info = "";
    		   
			    	   // Searching from the cell's end tag, the first anchor found is read as the
			    	   // author's name.
			    	   topictag = _doc.getEndTag(topic);
			    	   String user = _doc.getContent(_doc.getFirstElementByType(topictag, "a"));
			    	   
			    	   // Anchor searches are chained, each starting from the last result, and stop
			    	   // when a step gives 0 or less; info is filled only when the anchor finally
			    	   // reached links to "forumdisplay".
			    	   topictag = _doc.getFirstElementByType(topictag, "a");
			    	   topictag = _doc.getFirstElementByType(topictag, "a");
			    	   if(topictag>0)
			    		   topictag = _doc.getFirstElementByType(topictag, "a");
			    	   if(topictag>0)
			    	   {
			    		   topictag = _doc.getFirstElementByType(topictag, "a");
			    		   if(_doc.getAttributeValue(topictag, "href").contains("forumdisplay"))
			    		   info = strip(_doc.getContent(topictag));
			    	   }
			    	   
		       	       boolean subforum = false;
		       	       items.add(new NewPostItem(strip(titre), strip(link), strip(user), info, subforum));
			    	   
		    		   int next = _doc.getNextSibling(topic);
	    	       }
    	   }
           return items;
	    }
    	    	
		return items;
	}

	@Override
	public void findPages() 
	{	            //class="pagenav"
					//<table class="tborder" cellpadding="3"  cellspacing="1" border="0" width="100%" align="center">
					//<td align="left"></td>
					//<td align="right">
					//<div class="pagenav">
						//<div class="pagenav">
						//<table class="tborder" cellpadding="3" cellspacing="1" border="0">
						//<td  class="alt1"><a  rel="start" href="member.php?1644" title="Premier&nbsp;R&eacute;sultat- 1 &agrave; 15 sur 22"><!-- start -->&laquo; Premier<!-- start --></a></td>
						//<td class="alt1"><a rel="prev" href="member.php?1644&page=1" title="Pr&eacute;c&eacute;dente&nbsp;R&eacute;sultats- 1 &agrave; 15 sur 22"><!-- prev -->&#8249;<!-- prev --></a></td>
						//<td class="alt2"><strong>2</strong></td>
						//<td></td><td></td>
						//<td  class="alt1"><a rel="next" href="member.php?1644&page=3" title="Suivante&nbsp;R&eacute;sultats- 16 &agrave; 22 Sur 22">&#8250;</a></td>
						//<td  class="alt1"><a  rel="last" href="member.php?1644&page=3" title="Dernier&nbsp;R&eacute;sultat - 16 &agrave; 22 sur 22">Dernier&nbsp;&raquo;</a></td>

		   _hasNextPage = false;
		   // These defaults stay when the page has no "pagenav" block.
		   _pageCourante = 1;
    	   Integer[] pages = _doc.getPosElementsByClass("pagenav");
    	   if(pages.length>0)
    	   {
    		 int ndiv = pages[0];
    		 int xdiv = ndiv;
    		 // The current page is the text of the first "alt2" cell, e.g. "<strong>2</strong>"
    		 // gives 2; text that is not a number throws NumberFormatException out of this method.
    		 ndiv = _doc.getFirstElementByClass(ndiv, "alt2");
    		 _pageCourante = Integer.valueOf(strip(_doc.getContent(ndiv)));
    		 
    		 // Any "alt1" cell found after the current page cell but before the end of the pagenav
    		 // block means a link follows it; in the sample, the next and last cells after page 2
    		 // set _hasNextPage.
    		 int next = _doc.getFirstElementByClass(ndiv, "alt1");
    		 if(next<_doc.getEndTag(xdiv))
         		_hasNextPage = true;
    	   }
	}

	@Override
	public void findPosts()
	{		
 	   	// Clearing the map and the chain keeps posts from an earlier parse out of this page's
 	   	// list.
 	   	_elements.clear();
 	   	_prevPost = null;
 	
	   	Integer[] posts = _doc.getPosElementsByClass("tborder");
	   	for(int i=0;i<posts.length;i++)
	   	{
		   int head = posts[i];
		   String date = "";
	       String avatar = "";
		   String sid = _doc.getAttributeValue(head, "id");
		   // Only blocks with an id such as "post123" are posts; other "tborder" tables, like the
		   // page navigation, are skipped.
		   if(sid.contains("post"))
		   {
		      // For example "post123" gives 123, which also names the message block
		      // "post_message_123".
		      int id = Integer.parseInt(sid.replace("post", ""));
		      String name = _doc.getContent(_doc.getFirstElementByClass(head, "bigusername"));
		      
		      //avatar
		      
		      int ix = _doc.getFirstElementByClass(head, "smallfont");
		      // The first "smallfont" element gives the user title; the next one after its end
		      // holds the avatar, and an img found past that element's end tag is ignored.
		      String title = _doc.getContent(ix);
		      ix = _doc.getFirstElementByClass(_doc.getEndTag(ix), "smallfont");
		      int img = _doc.getFirstElementByType(ix, "img");
		      if(img > 0 && img<_doc.getEndTag(ix))
		         avatar = _url + _doc.getAttributeValue(img, "src");
		      
		      //bbcode_quote
		      String html = _doc.getContent(_doc.getElementById("post_message_"+id));
		      //smileys, and other images given relative to the board
		      html = html.replaceAll("src=\"(?!https?://)", Matcher.quoteReplacement("src=\""+_url));		      
		      
		      // Each post stores the previous post's id (0 for the first) and the previous post
		      // gets this id as its next, so the posts form a chain by id; _lastPost ends as the
		      // last post's id.
		      PostElement pe = new PostElement(id, strip(name), strip(date), html, strip(html), strip(title), avatar, _prevPost==null?0:_prevPost.getPid());
		      if(_prevPost!=null)
		    	  _prevPost.setNext(id);
		      _lastPost = id;
		      _elements.put(id, pe);
		      _prevPost = pe;
		   }
	   	}
   	
	    // The reply form is read only after the posts.
	    preparePost();
	}

	@Override
	public String getPostUrl() {
		return null;
	}
	
	@Override
	public String getToken() {
		// The token is the value of the input named "securitytoken".
		return _doc.getValueByInputName("securitytoken");

	}
	//<div name="quickreply" id="quickreplybar" class="quickreplyform" align="right">
	//<form method="post" action="newreply.php?do=postreply&amp;t=180" enctype="multipart/form-data">
	
	@Override
	public void preparePost() 
	{
		// Replies stay disabled unless an element with id "qrform" is found; its action becomes
		// the reply URL and the securitytoken input gives the token.
		_allowReply = false;
    	int form = _doc.getElementById("qrform");
    	if(form>0)
    	{
    		_replyUrl = strip(_doc.getAttributeValue(form, "action"));
    		_replyToken = _doc.getValueByInputName("securitytoken");
    		_replyUser = "";
    		_allowReply = true;
    	}
	}	
}
