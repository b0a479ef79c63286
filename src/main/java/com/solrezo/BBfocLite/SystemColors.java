/*
 * Holds a fixed palette of six entries, indexed 0 to 5, each with a primary and a secondary colour
 * string, plus a map from a primary string back to its index. Everything is static and shared.
 * getPrimary also records the index it was last given, which getCurrent returns.
 */
package com.solrezo.BBfocLite;

import java.util.Hashtable;

public final class SystemColors {
	private final static Hashtable<Integer,String> _mainColors = new Hashtable<Integer,String>();
	private final static Hashtable<Integer,String> _secondaryColors = new Hashtable<Integer,String>();
	private final static Hashtable<String,Integer> _revertColors = new Hashtable<String,Integer>();
	/**
	 * 0 until getPrimary is first called; after that, the last index any caller passed in.
	 */
	private static int _current=0;
	static{
		_mainColors.put(0,"#296fa5");
		_secondaryColors.put(0,"#113c5e");
		_revertColors.put("#296fa5", 0);
		
		_mainColors.put(1,"#97c024");
		_secondaryColors.put(1,"#567500");
		_revertColors.put("#97c024",1);
		
		_mainColors.put(2,"#e737b6");
		_secondaryColors.put(2,"#b52b8f");
		_revertColors.put("#e737b6",2);
		
		_mainColors.put(3,"#555555");
		_secondaryColors.put(3,"#000000");
		_revertColors.put("#555555",3);
		
		_mainColors.put(4,"#de3939");
		_secondaryColors.put(4,"#9b3131");
		_revertColors.put("#de3939",4);
		
		_mainColors.put(5,"#f3f13b");
		_secondaryColors.put(5,"#b7b513");
		_revertColors.put("#f3f13b",5);
	}
	
	/**
	 * An index outside 0 to 5 returns null, because the table has no entry for it.
	 */
	public static String getPrimary(Integer index){
		_current=index;
		return _mainColors.get(index);
	}
	
	public static int revert(String color){
		// A null or unlisted string maps to 0; for example, any colour not among the six primaries
		// comes back as index 0.
		return color==null?0:(_revertColors.get(color)==null?0:_revertColors.get(color));
	}

	public static String getSecondary(int index) {
		// Unlike getPrimary, an index outside the palette falls back to "#000000" rather than
		// null.
		return _secondaryColors.get(index)==null?"#000000":_secondaryColors.get(index);
	}
	
	public static int getCurrent(){
		return _current;
	}
}
