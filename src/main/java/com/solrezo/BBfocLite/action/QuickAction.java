/*
 * Shows a popup list that drops down below an anchor view, with one tappable row per added
 * ActionItem. Items collect through addActionItem. show then inflates the quickaction layout and
 * fills its tracks container with one action_item row per item, using that item's icon, title and
 * click listener. It then opens the rows in a focusable PopupWindow. dismiss closes the window
 * that the latest show opened.
 */
package com.solrezo.BBfocLite.action;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrezo.BBfocLite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup shown by its anchor view, with one row (icon and title) per action item, in the order
 * they were added.
 */
public class QuickAction {
	private final View _anchor;
	private final List<ActionItem> _items = new ArrayList<ActionItem>();
	/**
	 * Stays null until show runs. Each show replaces it with a new window, so dismiss reaches only
	 * the latest one.
	 */
	private PopupWindow _window = null;

	public QuickAction(View anchor) {
		_anchor = anchor;
	}

	public void addActionItem(ActionItem item) {
		_items.add(item);
	}

	public void show() {
		Context context = _anchor.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.quickaction, null);
		ViewGroup tracks = (ViewGroup) root.findViewById(R.id.tracks);
		for (ActionItem item : _items) {
			// Passing tracks as parent with attachToRoot false gives the row the container's
			// layout params without adding it yet.
			View row = inflater.inflate(R.layout.action_item, tracks, false);
			((ImageView) row.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
			((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
			// A tap runs only the item's listener, and nothing here closes the popup afterwards.
			row.setOnClickListener(item.getListener());
			tracks.addView(row);
		}
		_window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a tap outside the popup close it.
		_window.setBackgroundDrawable(new ColorDrawable(0));
		_window.setOutsideTouchable(true);
		_window.showAsDropDown(_anchor);
	}

	public void dismiss() {
		// Guards a dismiss called before any show.
		if (_window != null) _window.dismiss();
	}
}
