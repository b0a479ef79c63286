/*
 * Immutable entry for a list of new posts or boards; the title, link and author getters return
 * copies.
 */
package com.solrezo.BBfocLite.interfaces;

public class NewPostItem
{
	private String _title = "";
	private String _link = "";
	private String _author = "";
	private boolean _isBoard = false;
	private String _info = "";
	public NewPostItem(String title, String link, String author, String info, boolean isBoard)
	{
		// new String throws NullPointerException for a null title, while the other fields take
		// null as given.
		_title=new String(title);
		_info = info;
		_link =link;
		_author =author;
		_isBoard =isBoard;
	}

	public String getTitle(){return new String(_title);}
	public String getLink(){return new String(_link);}
	public String getAuthor(){return new String(_author);}
	public boolean isBoard(){return _isBoard;}
	public String getInfo(){return _info;}
}
