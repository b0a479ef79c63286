/*
 * Reads a Pun forum page held in the inherited _doc: paging from the first paging block, topic
 * lists from item-subject elements, posts from posthead headers, and the reply form from frm-form.
 * findPosts fills _elements keyed by post id, chains each post to its neighbours by id, and then
 * calls preparePost, so the reply URL, CSRF token and user come from the same page as the posts.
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
public class PunDocument extends BoardDocument {

	@Override
	public String getToken() {
		// Gives an empty token when no page has been parsed into _doc.
		return _doc != null ? _doc.getValueByInputName("csrf_token") : "";
	}
	
	// infos obtenues à partir du document HTML source
	@Override
	public void findPages() {
		int ndiv = 0;
		int p = 0;
		
		_hasNextPage = false; 
		// Starts at page 0, unlike Pun2Document's 1; the current page is the strong element in the
		// first paging block, and a next page exists when the tag after it is an anchor.
		_pageCourante = 0;
		Integer[] pages = _doc.getPosElementsByClass( "paging");
		if (pages.length > 0) {
			ndiv = pages[0];
			ndiv = _doc.getFirstElementByType(ndiv, "strong");
			_pageCourante = Integer.valueOf(strip(_doc.getContent(ndiv)));
			p = _doc.getNextSibling(ndiv);
			_hasNextPage = (_doc.getType(p).equals("a"));
		}
	}
	
	
	@Override
	public List<NewPostItem> findNewPosts(boolean newp) {
		List<NewPostItem> items = new ArrayList<NewPostItem>();
		
		String titre = "";
		String link = "";
		int lien = 0;
		String user = "";
		String info = "";
		int li = 0;
		int tg = 0;
		int h3 = 0;
		
		Integer[] subjects = _doc.getPosElementsByClass("item-subject");
		for (int i = 0; i < subjects.length; i++) {
			link = "";
			int subject = subjects[i];
			// titre
			h3 = _doc.getFirstElementByType(subject, "h3");
			lien = _doc.getFirstElementByType(h3, "a");
			titre = _doc.getContent(lien);
			
			if (newp) {
				link = _doc.getAttributeValue(lien, "href");
			}
			
			// contenu
			int ul = _doc.getNextSibling(subject);
			li = _doc.getFirstElementByType(ul, "li");
			tg = _doc.getEndTag(ul);
			// getPrev walks back from the list's closing tag, counting closing tags up and opening
			// tags down; from </ul> it steps to the last </li>, and the matching <li brings the
			// count to 0, giving the start of the last item.
			li = _doc.getPrev(tg);
			if (link.isEmpty()) {
				link = _doc.getAttributeValue(_doc.getFirstElementByType(li, "a"), "href");
			}
			// The user is the last item's text with the text of its first span removed.
			user = strip(_doc.getContent(li).replace(_doc.getContent(_doc.getFirstElementByType(li, "span")), ""));
			
			h3 = _doc.getFirstElementByClass( subject, "info-forum");
			info = "";
			if (h3 > 0) {
				info = _doc.getContent(h3);
			}
			items.add(new NewPostItem(strip(titre), link, strip(user), strip(info), link.contains("viewforum")));
			
		}
		return items;
	}
	
	



	// infos obtenues à partir du document HTML source

	@Override
	public void findPosts() {
		_elements.clear();
		_prevPost = null;
		
		
		Integer[] headers = _doc.getPosElementsByClass("posthead");
		for (int i = 0; i < headers.length; i++) {
			String nom = "";
			String date = "";
			String html = "";
			String sig = "";
			String avatar = "";
			String title = "";
			
			int pos = 0;
			int phtml = 0;
			int eavatar = 0;
			int head = headers[i];
			int post = _doc.getNextSibling(head);
			
			// The header's id attribute gives the post id, e.g. p57 gives 57.
			int id = Integer.parseInt(_doc.getAttributeValue(head, "id").replace("p", ""));
			pos = _doc.getFirstElementByClass(post, "username");
			nom = _doc.getContent(_doc.getFirstElementByType(pos, "a"));
			eavatar = _doc.getFirstElementByClass(post, "useravatar");
			// An avatar is taken only when the useravatar element starts before this post's
			// closing tag, so a later post's avatar is not picked up.
			if ((eavatar > 0) && (eavatar < _doc.getEndTag(post))) {
				avatar = _doc.getAttributeValue(_doc.getFirstElementByType(eavatar, "img"), "src");
			}
			else{
				avatar = "";
			}
			title = _doc.getContent(_doc.getFirstElementByClass(post, "usertitle"));
			date = _doc.getContent(_doc.getFirstElementByClass(head, "permalink"));
			
			phtml = _doc.getFirstElementByClass( post, "entry-content");
			html = _doc.getContent(phtml);
			
			int psig = _doc.getFirstElementByClass( phtml, "sig-content");
			// The signature is cut out of the message only when sig-content lies inside
			// entry-content.
			if ((psig > 0) && (psig < _doc.getEndTag(phtml))) {
				sig = _doc.getContent(psig);
				html = html.replace(sig,"");
			
			}
			
			html = html.replace("<img ", "<img style=\"max-width:100%;\" ");
			
			PostElement pe = new PostElement(id, strip(nom), strip(date), html, strip(html), strip(title), avatar, (_prevPost == null ? 0 : _prevPost.getPid()));
			if (_prevPost != null) {
				_prevPost.setNext(id);
			}
			_lastPost = id;
			
			_elements.put(id, pe);
			
			_prevPost = pe;
		}
		
		preparePost();
		
	}

	@Override
	public String getPostUrl() {
		return _doc.getAttributeValue(_doc.getFirstElementByClass(_doc.getElementById("brd-main"), "permalink"), "href");
	}

	
	/**
	 * Prépare l'URL du formulaire d'envoi d'un post
	 */
	@Override
	public void preparePost() {
		int form = 0;
		
		_allowReply = false;
		
		form = _doc.getFirstElementByClass(0, "frm-form");
		if (form > 0) {
			// The action is read from the frm-form element itself, and the token and user from the
			// inputs named csrf_token and form_user anywhere on the page.
			_replyUrl = _doc.getAttributeValue(form, "action");
			_replyToken = _doc.getValueByInputName("csrf_token");
			_replyUser = _doc.getValueByInputName("form_user");
			_allowReply = true;
		}
		
	}

}
