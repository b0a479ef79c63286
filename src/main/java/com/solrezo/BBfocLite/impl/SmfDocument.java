/*
 * Turns an SMF page held in _doc, an HtmlParser addressed by integer element positions, into board
 * listings, page numbers, posts and a reply link. findNewPosts uses the category-index reader when
 * the element upshrinkheaderic is present and the board reader otherwise. Both readers walk rows
 * by position and stop when a position is not positive or passes a table's end tag. findPages
 * fills the public previous and next page addresses that SmfConnection.reload loads, and findPosts
 * rebuilds _elements and then calls preparePost.
 */
package com.solrezo.BBfocLite.impl;

import com.solrezo.BBfocLite.interfaces.BoardDocument;
import com.solrezo.BBfocLite.interfaces.NewPostItem;
import com.solrezo.BBfocLite.interfaces.PostElement;

import java.util.ArrayList;
import java.util.List;

/**
 * SMF Document
 */
public class SmfDocument extends BoardDocument {

	/**
	 * Set by findPages and loaded directly by SmfConnection.reload.
	 */
	public String _prevPageUrl = "";
	public String _nextPageUrl = "";
	
	@Override
	public List<NewPostItem> findNewPosts(boolean newp) {
		List<NewPostItem> items;
		if (_doc.getElementById("upshrinkheaderic") > 0) {
			items = findCategorie();
		}
		else {
			items = findBoard();
		}
		return items;
	}
	
	private List<NewPostItem> findCategorie(){
		List<NewPostItem> items = new ArrayList<NewPostItem>();
		int pos = _doc.getElementById("bodyarea");
		pos = _doc.getFirstElementByType(pos, "table");
		// Categories are the div siblings that follow the first table in bodyarea. Non-div
		// siblings before them are skipped, and the walk ends at the first sibling that is not a
		// div.
		int head = _doc.getNextSibling(pos);
		while(!_doc.getType(head).equals("div")) head = _doc.getNextSibling(head);
		while(_doc.getType(head).equals("div")){
			int table=_doc.getFirstElementByType(head, "table");
			int limit=_doc.getEndTag(table);
			int tr=_doc.getFirstElementByType(table, "tr");
			while(tr < limit && tr > 0){
				int xtd = _doc.getFirstElementByType(tr, "td");
				// Rows whose first cell has a colspan give no item.
				if(_doc.getAttributeValue(xtd, "colspan").length()==0){
					int wbg = _doc.getFirstElementByClass(tr, "windowbg2");
					int lien = _doc.getFirstElementByType(wbg, "a");
                    // The link counts only if it lies inside the windowbg2 cell; otherwise the
                    // search ran past the cell and the row is skipped.
                    if (lien < _doc.getEndTag(wbg))
                    {
                        String titre = strip(_doc.getContent(lien));
                        String link = _doc.getAttributeValue(lien, "href");

                        // The next windowbg2 cell after the title link holds the user link; user
                        // stays empty when that cell has no link.
                        wbg = _doc.getFirstElementByClass(lien, "windowbg2");
						String user = "";
						lien = _doc.getFirstElementByType(wbg, "a");
                        if (lien < _doc.getEndTag(wbg))
                        {
                            user = _doc.getContent(lien);
                        }
                        items.add(new NewPostItem(strip(titre), link, user, "", link.contains("board")));
                    }
				}
				// Searching from tr+1 moves past the current row so the same row is not found
				// again.
				tr = _doc.getFirstElementByType(tr+1, "tr");
			}
		head = _doc.getNextSibling(head);
		}
		return items;
	}
	
	private List<NewPostItem> findBoard(){
		List<NewPostItem> items = new ArrayList<NewPostItem>();
		int pos = _doc.getElementById("bodyarea");
		pos = _doc.getFirstElementByClass(pos, "nav");
		
		int table = _doc.getFirstElementByType(pos, "table");
		// A bordercolor table holds child boards. Each row after its header whose first cell is
		// windowbg gives one item from the link in the following cell, and the walk stops at the
		// start of the next table.
		if (_doc.getAttributeValue(table, "class").equals("bordercolor")){
			int  xtr = _doc.getFirstElementByType(table, "tr");
			table = _doc.getEndTag(table);
			table = _doc.getFirstElementByType(table+1, "table");
			xtr = _doc.getNextSibling(xtr);
			while(xtr < table && xtr > 0){
				int xtd = _doc.getFirstElementByType(xtr, "td");
				if (_doc.getAttributeValue(xtd, "class").equals("windowbg")){
					String user="";
					xtd = _doc.getNextSibling(xtd);
					int xa = _doc.getFirstElementByType(xtd, "a");
					String link = _doc.getAttributeValue(xa, "href");
					String titre = _doc.getContent(xa);
					items.add(new NewPostItem(strip(titre),link, user, "", link.contains("board")));
				}
				xtr = _doc.getNextSibling(xtr);
			}
		}
		
		// The topic list is the table after the one held here. That makes it the second table
		// after nav when no bordercolor table came first, and the third table otherwise.
		table = _doc.getEndTag(table);
		table = _doc.getFirstElementByType(table+1, "table");
		int limit= _doc.getEndTag(table);
		int tr=_doc.getFirstElementByType(table, "tr");
        // Skips the header row of the topic list.
        tr = _doc.getNextSibling(tr);
		while(tr < limit && tr > 0) {
			int sp=_doc.getFirstElementByType(tr, "span");
			// A span past the table's end means this row has none, so the walk ends.
			if(sp > limit) break;
			String titre;
			String link;
			String user;
			int lien = 0;

			// A span with an id holds the topic link, whose text is the title. The address is
			// taken from the element reached with getPrev from three positions past the first img
			// after the link. The user is the text of the first span in the next cell.
			if(_doc.getAttributeValue(sp, "id").length()>0){
				lien=_doc.getFirstElementByType(sp, "a");
				titre = _doc.getContent(lien);
				int plink=_doc.getFirstElementByType(lien, "img");
				plink+=3;
				plink=_doc.getPrev(plink);
				link= _doc.getAttributeValue(plink, "href");
				user = strip(_doc.getContent(_doc.getFirstElementByType(_doc.getFirstElementByType(lien, "td") , "span")));
			}
			else{
				lien=_doc.getFirstElementByType(tr, "a");
				titre = _doc.getContent(lien);
				lien= _doc.getFirstElementByType(lien, "td");
				lien=_doc.getNextSibling(lien);
				lien =_doc.getFirstElementByType(lien, "a");
				// Anything after # is dropped, so topic.html#new becomes topic.html.
				link = _doc.getAttributeValue(lien, "href").split("#")[0];
				lien =_doc.getFirstElementByType(sp, "a");
				user = strip(_doc.getContent(_doc.getFirstElementByType(_doc.getFirstElementByType(lien, "td"), "span")));
			}
			items.add(new NewPostItem(strip(titre), link, user, "", link.contains("board")));
			tr=_doc.getNextSibling(tr);

		}
		return items;
	}
	
	@Override
	public void findPages() {
		int post = _doc.getElementById("bodyarea");
		post = _doc.getFirstElementByClass(post, "middletext");
		_hasNextPage = false;
		_pageCourante = 0;
		// The bold element in middletext holds the current page number. A link right after it
		// means there is a next page, and the element before it holds the previous page's address.
		post = _doc.getFirstElementByType(post, "b");
		try {
			_pageCourante = Integer.parseInt(_doc.getContent(post));
			_hasNextPage = _doc.getType(_doc.getNextSibling(post)).equals("a");
			if (_pageCourante > 1) {
				_prevPageUrl = _doc.getAttributeValue(_doc.getPrev(post), "href");
			}
			if (_hasNextPage) {
				_nextPageUrl = _doc.getAttributeValue(_doc.getNextSibling(post), "href");
			}
		} catch (Exception e) {
			// When the bold text is not a number, the page counts as 1 and _hasNextPage stays
			// false.
			_pageCourante=1;
		}
	}

	@Override
	public void findPosts() {
        _elements.clear();
		_prevPost = null;

		int post = _doc.getElementById("quickmodform");
		int table = _doc.getFirstElementByType(post, "table");
		int tr = _doc.getFirstElementByType(table, "tr");
		// Each row of the first table in quickmodform that contains a nested table is one post,
		// and the walk stops at the first row without one.
		while (_doc.getFirstElementByType(tr, "table") < _doc.getEndTag(tr) && tr > 0) {
			table = _doc.getFirstElementByType(tr, "table");
			table = _doc.getFirstElementByType(table, "table");
			post = _doc.getFirstElementByType(table, "a");
			String name = _doc.getContent(post);
			String title = "";
			post = _doc.getFirstElementByType(post, "div");
			post = _doc.getFirstElementByType(post, "div");
			post = _doc.getFirstElementByType(post, "img");
			String avatar = _doc.getAttributeValue(post, "src");
			int div = _doc.getFirstElementByType(table, "td");
			div = _doc.getNextSibling(div);
			div = _doc.getFirstElementByType(div, "div");
			div = _doc.getNextSibling(div);
            // The date is the text of the second div in the second cell, with its bold label and
            // the &#187; and &#171; entities removed.
            String date = _doc.getContent(div).replace(_doc.getContent(_doc.getFirstElementByType(div, "b")), "").replace("&#187;", "").replace("&#171;", "");
			String html = _doc.getContent(_doc.getFirstElementByClass(div, "post"));
            // The post id is the position of the avatar img, and SmfConnection.postModify starts
            // its search for the edit link from it.
            int id = post;
            PostElement pe = new PostElement(id, strip(name), strip(date), html, strip(html), strip(title), avatar, _prevPost == null ? 0 : _prevPost.getPid());
			// Each post records the previous post's id, and the previous post gets this one as its
			// next, chaining posts in page order; the first post gets 0.
			if (_prevPost != null) _prevPost.setNext(id);
            _lastPost = id;
            _elements.put(id, pe);  
            _prevPost = pe;
			tr = _doc.getNextSibling(tr);
		}
		preparePost();
	}

	@Override
	public String getPostUrl() {
		return "";
	}

	@Override 
	public String getToken(){
		return "";
	}

	@Override
	public void preparePost() {
		_allowReply = false;
		// The second mirrortab_back, searched from three positions past the first one, holds the
		// reply link. When it is missing, _allowReply stays false.
		int form = _doc.getFirstElementByClass(0, "mirrortab_back");
		form = _doc.getFirstElementByClass(form+3, "mirrortab_back");
		if (form > 0){
			_replyUrl = _doc.getAttributeValue(_doc.getFirstElementByType(form, "a"), "href");
			// Token and user stay empty because SmfConnection.send reads sc and seqnum from the
			// form page it fetches.
			_replyToken = "";
			_replyUser = "";
			_allowReply = true;
		}
	}
	

}
