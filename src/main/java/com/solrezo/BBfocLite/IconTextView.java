/*
 * Builds a vertical layout with an icon above a single-line white caption, both centered and
 * filling the width. A focused flag can be set directly through setFocus and is also toggled by
 * touches. dispatchDraw draws each child in order using the view's drawing time.
 */
package com.solrezo.BBfocLite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconTextView extends LinearLayout {
	private boolean focused = false;
	
	public IconTextView(Context context, Drawable icon, String text) {
		super(context);
		makeView(context, icon, text);
	}
	
	public void setFocus(boolean f) {
		focused = f;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e){
		if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP){
			// Both ACTION_DOWN and ACTION_UP toggle the flag, so a full tap flips it twice and
			// leaves it as it was. The event is still passed on to the children.
			focused = !focused ;
			invalidate();
		}
		return super.dispatchTouchEvent(e);
	}

	private void makeView(Context context, Drawable icon, String text) {

		setOrientation(LinearLayout.VERTICAL);
		
		TextView label = new TextView(context);
		ImageView img = new ImageView(context);
		img.setImageDrawable(icon);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(img, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		setGravity(Gravity.CENTER);

		label.setText(text);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		label.setSingleLine();
		addView(label, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		setHapticFeedbackEnabled(true);
	}
	
	  @Override
	  public void dispatchDraw(Canvas canvas) 
	  {
			for (int i = 0; i<getChildCount(); i++) {
				drawChild(canvas, getChildAt(i), getDrawingTime());
			}
	  }
}
