package com.solrezo.BBfocLite.impl;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Minimal string-based HTML scanner. Searches run on a lowercase copy, and text is cut from the
 * original at the same offsets, so every search key passed in must be lowercase. Returned
 * positions point at a tag's '<'.
 */
public class HtmlParser {

	private String _html = "";
	private String _copy = "";
	
	/**
	 * Constructeur : stocke le HTML à traiter
	 * @param html code HTML à analyser
	 */
	public HtmlParser(String html) {
		_html = html;
		_copy = _html.toLowerCase(); 
	}

	/**
	 * 
	 * Constructeur : stocke le HTML à traiter
	 * @param resp réponse HTTP
	 */
	public HtmlParser(HttpResponse resp) throws ParseException, IOException {
		_html = EntityUtils.toString(resp.getEntity());
		_copy = _html.toLowerCase(); 
		
	}
	
	/**
	 * Renvoie la valeur d'un élément input référencé par son attribut name
	 * @param name valeur de l'attribut name
	 * @return attribut value, si trouvé
	 */
	public String getValueByInputName(String name) {
		String valeur = "";
		
		int pos = 0;
		int x = 0;
		String build = _copy;
		String sname = " name=\"" + name + "\"";
		while (true) {
			pos = build.indexOf(sname,pos);
			if (pos==-1) {break;}
			
			x = pos;
			while ((x > 0) && (build.charAt(x)!='<')) {
				x--;
			}
			// Walks back to the '<' of the tag holding the name and accepts the hit only if that
			// tag is an input. Otherwise pos++ resumes the search past this hit.
			if (build.substring(x+1, x+6).equals("input")) {
				pos = build.indexOf("value=", x);
				if (pos==-1) {return valeur;}
				// Skips value=" (7 chars): for value="abc" at 10, the text runs from 17 to the
				// next quote. "" is returned when nothing matches.
				int max = build.indexOf("\"", pos+7);
				valeur = _html.substring(pos+7, max);
				
				break;
			}
			pos++;
		}
		return valeur;
	}
	
	/**
	 * @param classe cherche un élément de la classe donnée 
	 * @return liste de positions de départ des éléments de la classe demandée
	 */
	public Integer[] getPosElementsByClass(String classe) {
		return getPosElementsByClass(0,classe);
	}
	
	/**
	 * @param classe cherche un élément de la classe donnée 
	 * @param start position de départ dans le code HTML
	 * @return liste de positions de départ des éléments de la classe demandée
	 */
	public Integer[] getPosElementsByClass(int start,String classe) {
		int pos = 0;
		int x = 0;
		ArrayList<Integer> items = new ArrayList<Integer>();
		String build = _copy;
		int len = build.length();
		
		pos = start;
		// The class value must equal the whole attribute exactly. pos++ keeps the same hit from
		// being found twice. The array is empty when nothing matches.
		while (pos <= len-1) {
			pos = build.indexOf(" class=\"" + classe + "\"", pos);
			if (pos==-1) {break;}
			x = pos;
			while ((x >0) && (build.charAt(x)!='<')) {
				x--;
			}
			items.add(x);
			pos++;
		}
		return items.toArray(new Integer[items.size()]);
	}
	/**
	 * Renvoie la position du premier Tag du type donné
	 * @param pos pos position de départ dans le code HTML
	 * @param type nom du Tag (body, table, div,...)
	 * @return position de départ du tag
	 */
	public int getFirstElementByType(int pos,String type) {
		// Starts at pos+1 so a tag at pos itself is skipped. Returns -1 when absent.
		return _copy.indexOf("<"+type,pos+1);
	}
	
	/**
	 * Renvoie le contenu du Tag de départ donné (position dans le code)
	 * @param pos position de départ dans le code HTML
	 * @return contenu littéral du tag
	 */
	public String getContent(int pos) {
	
		int debut = pos;
		int fin = getEndTag(debut);
		debut = _copy.indexOf(">", pos)+1;
		
		return _html.substring(debut,fin);
		
	}
	
	/**
	 * Renvoie la position de la fin d'un tag (tag de fermeture correspondant à celui d'ouverture)
	 * @param tag position de départ dans le code HTML
	 * @return position de la fin du Tag
	 */
	public int getEndTag(int tag) {
		int pos = tag;
		while ((_copy.charAt(pos)!=' ') && (_copy.charAt(pos)!='>') && (_copy.charAt(pos)!='/')) {
			pos++;
		}
		// The tag name ends at a space, '>' or '/'.
		String stag = _copy.substring(tag+1, pos);
		
		int tmp = tag;
		pos = tag;
		// The close and open searches advance together. While another opening tag of the same name
		// lies before the current closing one, one more closing tag is skipped. For
		// <div><div></div></div> from 0, this returns 16, the outer </div>.
		do {
			pos = _copy.indexOf("</" + stag, pos+1);
			tmp = _copy.indexOf("<" + stag, tmp+1);
		}
		while ((tmp != -1) && (tmp <= pos));

		return pos;
	}
	
	/**
	 * liste des attributs d'un Tag, si trouvé dans le Tag demandé
	 * @param item position du Tag dont on veut analyser les attributs 
	 * @param attribute nom de l'attribut
	 * @return valeur de l'attribut
	 */
	public String getAttributeValue(int item, String attribute) {
		String s = "";
		int fin = _copy.indexOf(">",item);
		// Only an attribute inside this tag, before its first '>', counts; otherwise "" is
		// returned.
		int pos = _copy.indexOf(" " + attribute + "=", item);
		if (pos == -1) {
			return s;
		}
		if (pos > fin) {
			return s;
		}
		// Skips the space, the name, '=' and the opening quote: href at 20 gives a value starting
		// at 27. Double quotes are assumed.
		pos = pos + 3 + attribute.length();
		fin = _copy.indexOf("\"",pos + 1);
		
		s =  _html.substring(pos, fin);
		return s;
	}
	
	/**
	 * Renvoie la position du prochain Tag frère du même niveau
	 * @param pos position de départ
	 * @return position de départ du prochain sibling
	 */
	public int getNextSibling(int pos) {
		int i = 0;
		
		i = getEndTag( pos);
		// Moves past the closing tag's '>' to the next '<'.
		i = _copy.indexOf(">",i);
		i = _copy.indexOf("<",i);
		
		return i;
	}

	/**
	 * Renvoie la position du précédent Tag du même niveau
	 * @param pos position de départ
	 * @return position de départ du précédent tag
	 */
	public int getPrev(int pos) {
		int i = pos-1;
		
		// tag précédent
		while ((i>0) && (_copy.charAt(i)!='<')) {
			i--;
		}
		// Walking back, closing tags add one and opening tags subtract one; zero marks the opening
		// tag on the same level. From the </ul> of <ul><li>a</li><li>b</li></ul>, this gives the
		// second <li>.
		int nc = 1;
		// démarrer la recherche à partir d'avant ce tag
		i--;
		while (i>0) {
			if (_copy.charAt(i)=='<') {
				if (_copy.charAt(i+1)=='/') {nc++;}
				else {nc--;}
				
				if (nc==0) {		
					return i;
				}
			}
			i--;
		}
		return i;
	}
	
	/**
	 * Cherche un Tag dans le document dont l'attribut class est égal à celui donné
	 * @param classe valeur de l'attribut class
	 * @param item position de départ dans le document
	 * @return position de départ du Tag recherché, si trouvé
	 */
	public int getFirstElementByClass(int item, String classe) {
		int x = 0;
		int pos = item;
		pos = _copy.indexOf(" class=\"" + classe + "\"",pos);
		
		// 0, not -1, means not found; callers test > 0.
		if (pos==-1) {
			return 0;}
		else {
			x = pos;
			while ((x > 0) && (_copy.charAt(x)!='<')) {
				x--;
			}
			return x;
		}
	}
	
	/**
	 * Renvoie le type du tag dont la position de départ est donnée
	 * @param item position de départ du tag
	 * @return nom du Tag
	 */
	public String getType(int item) {
		int pos = item;
		
		while ((_copy.charAt(pos)!=' ') && (_copy.charAt(pos)!='>')) {
			pos++;
		}
		
		return _copy.substring(item+1,pos);
	}
	
	/**
	 * Cherche un élément grâce à son attribut id
	 * @param id valeur de l'attribut id 
	 * @return position de départ du Tag trouvé, si existe
	 */
	public int getElementById(String id) {
		int x = 0;
		int pos =  _copy.indexOf(" id=\""+id+"\"");
		
		// When the id is absent, pos is -1 and -1 is returned.
		x = pos;
		while ((x > 0) && (_copy.charAt(x)!='<')) {
			x--;
		}
		return x;
	}
	
	// renvoie le document utilisé
	public String debug() {
		return _html;
	}
	
}
