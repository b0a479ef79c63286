/*
 * One parsed post with its id, author, date, formatted and unformatted text, title, avatar and
 * neighbour post ids. After construction only the next id and the bitmap can change.
 */
package com.solrezo.BBfocLite.interfaces;

import android.graphics.Bitmap;

public class PostElement
{
	private int _pid = 0;
	private String _author;
	private String _date;
	private String _text;
	private String _textNoFormatted;
	private String _titre;
	private String _avatar;
	/**
	 * Id of the following post, 0 until setNext is called.
	 */
	private int _next = 0;
	private int _prev = 0;
	/**
	 * Null until setBitmap is called.
	 */
	private Bitmap _bitmap;

	public PostElement(int pid, String author, String date, String text, String notext, String titre, String avatar, int prev)
	{
		_pid = pid;
		_author = author;
		_date = date;
		_text = text;
		_titre = titre;
		_avatar = avatar;
		_prev = prev;
		// Unformatted text, returned by getTextBrut.
		_textNoFormatted  = notext;
	
		
	}
	public int getPid(){return _pid;}
	public String getAuthor(){return _author;}
	public String getDate(){return _date;}
	public String getText(){return _text;}
	public String getTitre(){return _titre;}
	public String getAvatar(){return _avatar;}
	public int getNext(){return _next;}
	public int getPrev(){return _prev;}

	public void setNext(int next){_next = next;}
	public String getTextBrut(){return _textNoFormatted;}
	public void setBitmap(Bitmap bmp){_bitmap=bmp;}
	public Bitmap getBitmap(){return _bitmap;}
}
