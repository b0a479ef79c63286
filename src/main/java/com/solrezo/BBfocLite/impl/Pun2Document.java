/*
 * Extracts topic lists, paging state, posts and the reply form from the page held in the inherited
 * _doc, by finding marker ids, classes and tags and reading the text between them. findPosts fills
 * _elements keyed by post id, links neighbouring posts through their ids, and ends by calling
 * preparePost, so the reply URL and user come from the same page as the posts.
 */
package com.solrezo.BBfocLite.impl;

import com.solrezo.BBfocLite.interfaces.BoardDocument;
import com.solrezo.BBfocLite.interfaces.NewPostItem;
import com.solrezo.BBfocLite.interfaces.PostElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Analyse de document pour le réseau PunBB
 */
public class Pun2Document extends BoardDocument {

	@Override
	public List<NewPostItem> findNewPosts(boolean newp) {
		List<NewPostItem> items = new ArrayList<NewPostItem>();
		
		String titre = "";
		String link = "";
		int lien = 0;
		String user = "";
		String suser = "";
		String date = "";
		
		// Topic rows are the tcl cells found after the first tbody that follows the element with
		// id vf.
		int pos = _doc.getElementById("vf");
		pos = _doc.getFirstElementByType(pos, "tbody");
		Integer[] subjects = _doc.getPosElementsByClass(pos, "tcl");
		for (int i = 0; i < subjects.length; i++) {
			link = "";
			int subject = subjects[i];
			// titre
			lien = _doc.getFirstElementByType(subject, "a");
			titre = _doc.getContent(lien);
			
			if (newp) {
				// With newp the link is the title's own href; otherwise, or when that href is
				// empty, it comes from the first anchor in the row's tcr cell.
				link = _doc.getAttributeValue(lien, "href");
			}
			
			// contenu
			int next = _doc.getFirstElementByClass(subject, "tcr");
			if (link.isEmpty()) {
				link = _doc.getAttributeValue(_doc.getFirstElementByType(next, "a"), "href");
			}
			date = _doc.getContent(_doc.getFirstElementByType(next, "a"));
			suser =  _doc.getContent(next);
			// The tcr cell's text, minus the date anchor's text, is taken as the user name.
			user = suser.replace(date, "");
			
			items.add(new NewPostItem(strip(titre), link, strip(user), "", link.contains("viewforum")));
			
		}
		return items;
	}

	@Override
	public void findPages() {
		int p = 0;
		
		_pageCourante = 1;
		_hasNextPage = false;
		// getFirstElementByClass returns 0 when nothing is found, hence the p > 0 test; without a
		// pager the page stays 1. A next page exists when the tag after the strong element is an
		// anchor.
		p = _doc.getFirstElementByClass(0, "pagelink conl");
		if (p > 0) {
			p = _doc.getFirstElementByType(p, "strong");
			_pageCourante = Integer.valueOf(strip(_doc.getContent(p)));
			_hasNextPage = _doc.getType(_doc.getNextSibling(p)).equals("a");
		}
		
		
	}

	@Override
	public void findPosts() {
		_elements.clear();
		_prevPost = null;
		
		// première position
		int i = _doc.getFirstElementByType(_doc.getElementById("punwrap"), "h2");
		// dernière position
		int stop = _doc.getFirstElementByClass(0, "postlinksb");
		// Posts are walked heading by heading: i starts at the first h2 after punwrap, moves to
		// the next h2 at the end of each pass, and the loop stops once i passes the first
		// postlinksb element.
		while (i <= stop) {
			String nom = "";
			String date = "";
			String title = "";
			String avatar = "";
			String html = "";
			int iavatar = 0;
			int id = 0;
			String sid = "";
			int pos;
			
			date = _doc.getContent(_doc.getFirstElementByType(i, "a"));
			// nom
			pos = _doc.getFirstElementByClass(i, "inbox");
			nom = _doc.getContent(_doc.getFirstElementByType(pos, "a"));
			// avatar
			iavatar = _doc.getFirstElementByClass(pos, "postavatar");
			// The avatar block belongs to this post only if it lies inside its box, and the img
			// to the block only if it comes before the block's next sibling.
			if (iavatar > 0 && iavatar < _doc.getEndTag(pos) && _doc.getNextSibling(iavatar) > _doc.getFirstElementByType(iavatar, "img")) {
				avatar = _doc.getAttributeValue(_doc.getFirstElementByType(iavatar, "img"), "src");
			}
			else {
				avatar = "";
			}
			// titre
			title = _doc.getContent(_doc.getFirstElementByClass(i, "usertitle"));
			// id
			sid = _doc.getAttributeValue(_doc.getFirstElementByType(i, "a"), "href");
			// The id comes from the link's fragment, e.g. viewtopic.php?pid=57#p57 splits to p57
			// and gives 57.
			id = Integer.parseInt(sid.split("#")[1].replace("p", ""));
			
			html = _doc.getContent(_doc.getFirstElementByClass(i, "postmsg"));

			
			
			// Each post records the previous post's id (0 for the first), and the previous post
			// gets this id as its next.
			PostElement pe = new PostElement(id, strip(nom), strip(date), html, strip(html), strip(title), avatar, (_prevPost == null ? 0 : _prevPost.getPid()));
			if (_prevPost != null) {
				_prevPost.setNext(id);
			}
			_lastPost = id;
			
			_elements.put(id, pe);
			
			_prevPost = pe;
			i = _doc.getFirstElementByType(i, "h2");
		}
		
		preparePost();
		
	}

	@Override
	public String getPostUrl() {
		int pos = 0;
		String url = "";
		pos = _doc.getFirstElementByClass(0, "pagelink conl");
		if (pos > 0) {
			pos = _doc.getFirstElementByType(pos, "a");
			// Keeps the pager's first link only up to its first &, e.g. viewtopic.php?id=5&p=2
			// gives viewtopic.php?id=5.
			url = strip(_doc.getAttributeValue(pos, "href").split("&")[0]);
		}
		return url;
	}

	@Override
	public String getToken() {
		return "";
	}

	@Override
	public void preparePost() {
		int form = 0;
		
		
		_allowReply = false;
		
		form = _doc.getFirstElementByClass(0, "blockform");
		if (form > 0) {
			// The reply URL is the action of the first form after blockform; no token is read
			// here.
			form = _doc.getFirstElementByType(form, "form");
			_replyUrl = strip(_doc.getAttributeValue(form, "action"));
			_replyToken = "";
			_replyUser = _doc.getValueByInputName("form_user");
			_allowReply = true;
		}
	}

}
