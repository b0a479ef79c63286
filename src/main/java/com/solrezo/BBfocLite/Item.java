/*
 * Holds a session's id, display name and color string, which are fixed at construction since there
 * are no setters.
 */
package com.solrezo.BBfocLite;

public class Item {
	private String _name ="";
	private long _id = 0L;
	private String _color = "";
	
	public Item(long id, String name, String color) {
		_name = name;
		_id = id;
		_color = color; 
	}
	
	public String getName() {
		return _name;
	}
	
	public long getId() {
		return _id;
	}
	
	public String getColor() {
		return _color;
	}
}
