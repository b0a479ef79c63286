package com.solrezo.BBfocLite;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests do as a user would: wait for the app's threads, tap a popup row, read the database. */
final class Ui {
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the QuickAction popup shown last that has this title. */
	static void tapAction(String title) {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup tracks = (ViewGroup) w.getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View row = tracks.getChildAt(i);
			if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	/** The first row of a query, as strings. */
	static String[] row(String sql) {
		DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
		db.openDataBase();
		Cursor c = db.query(sql);
		String[] out = null;
		if (c.moveToFirst()) {
			out = new String[c.getColumnCount()];
			for (int i = 0; i < out.length; i++) out[i] = c.getString(i);
		}
		c.close();
		db.close();
		return out;
	}
}
