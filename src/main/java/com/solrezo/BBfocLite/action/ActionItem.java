package com.solrezo.BBfocLite.action;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row of a QuickAction popup: an icon, a title and what a tap on the row runs.
 */
public class ActionItem {
	private String _title = "";
	private Drawable _icon = null;
	private View.OnClickListener _listener = null;

	public void setTitle(String title)							{_title = title;}
	public String getTitle()									{return _title;}

	public void setIcon(Drawable icon)							{_icon = icon;}
	public Drawable getIcon()									{return _icon;}

	public void setOnClickListener(View.OnClickListener listener)	{_listener = listener;}
	public View.OnClickListener getListener()					{return _listener;}
}
