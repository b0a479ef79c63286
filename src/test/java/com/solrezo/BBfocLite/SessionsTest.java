/*
 * Drives the session launcher and the session form under Robolectric. tapCell clicks a grid cell
 * and then a row of its popup, and hands back the intent that the row started. form builds
 * andBBLogin from that intent, and fill types into its four fields. The tests read the SESSIONS
 * table through Ui.row and wait for the app's background login with Ui.waitFor. They start from a
 * database that already holds one seeded session.
 */
package com.solrezo.BBfocLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher grid, its session actions and the session form. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
	/**
	 * Each login or engine detection against this URL fails, which the tests see as the logError
	 * or engineUnknown toast.
	 */
	static final String DEAD_URL = "http://localhost:9/";

	/**
	 * Reads the cell's text from its second child, since the first child holds the image that icon
	 * reads.
	 */
	private static String label(GridView grid, int pos) {
		IconTextView cell = (IconTextView) grid.getChildAt(pos);
		return ((TextView) cell.getChildAt(1)).getText().toString();
	}

	/**
	 * Gives the drawable resource that the cell's image was made from, for example
	 * R.drawable.icon_blue for the seeded session.
	 */
	private static int icon(GridView grid, int pos) {
		IconTextView cell = (IconTextView) grid.getChildAt(pos);
		return shadowOf(((ImageView) cell.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	/** Taps a grid cell, then a row of its popup; returns the activity that the row started. */
	static Intent tapCell(Sessions a, int pos, int action) {
		GridView grid = (GridView) a.findViewById(R.id.GridView01);
		grid.performItemClick(grid.getChildAt(pos), pos, grid.getAdapter().getItemId(pos));
		Ui.tapAction(a.getString(action));
		// This is null when the row starts nothing, as with delete, which opens a dialog instead;
		// callers then ignore the result.
		return shadowOf(a).getNextStartedActivity();
	}

	static andBBLogin form(Intent i) {
		return Robolectric.buildActivity(andBBLogin.class, i).setup().get();
	}

	static void fill(andBBLogin f, String name, String url, String user, String pass) {
		((TextView) f.findViewById(R.id.editName)).setText(name);
		((TextView) f.findViewById(R.id.editUrl)).setText(url);
		((TextView) f.findViewById(R.id.editUser)).setText(user);
		((TextView) f.findViewById(R.id.editPassword)).setText(pass);
	}

	@Test
	public void gridShowsSeededSessionAndNewCell() {
		Sessions a = Robolectric.buildActivity(Sessions.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.GridView01);
		assertEquals(2, grid.getChildCount());
		assertEquals("Android Software [FR]", label(grid, 0));
		assertEquals(R.drawable.icon_blue, icon(grid, 0));
		assertEquals(a.getString(R.string.newSession), label(grid, 1));
		assertEquals(R.drawable.icon, icon(grid, 1));
	}

	@Test
	public void newSessionIsStoredAndShownWithItsColour() {
		ActivityController<Sessions> launcher = Robolectric.buildActivity(Sessions.class).setup();
		Intent i = tapCell(launcher.get(), 1, R.string.newSession);
		// A new session is addressed by id -1 in the intent's data.
		assertEquals("ufo://-1", i.getDataString());
		andBBLogin f = form(i);
		assertEquals("http://", ((TextView) f.findViewById(R.id.editUrl)).getText().toString());
		assertEquals(0, ((Spinner) f.findViewById(R.id.Spinner02)).getSelectedItemPosition());

		// Save with one field empty does nothing.
		fill(f, "Mine", DEAD_URL, "bob", "");
		f.findViewById(R.id.btLogin).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		// No row was inserted either, so the empty password stopped the save before it reached the
		// database.
		assertNull(Ui.row("SELECT ID FROM SESSIONS WHERE NAME='Mine'"));

		fill(f, "Mine", DEAD_URL, "bob", "secret");
		((Spinner) f.findViewById(R.id.Spinner01)).setSelection(4);
		((Spinner) f.findViewById(R.id.Spinner02)).setSelection(1);
		f.findViewById(R.id.btLogin).performClick();
		// Colour spinner position 4 is stored as "#de3939" and forum spinner position 1 as "1".
		// The row is already there before the login's toast arrives.
		assertArrayEquals(new String[] {"Mine", DEAD_URL, "bob", "secret", "#de3939", "1"},
				Ui.row("SELECT NAME,URL,LOGIN,PASSWORD,COLOR,FORUM FROM SESSIONS WHERE NAME='Mine'"));
		// No forum answers there: the login stops with a toast.
		Ui.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(f.getString(R.string.logError), ShadowToast.getTextOfLatestToast());

		// Regaining focus makes the launcher reload the grid. The measure and layout calls are
		// needed so the GridView creates its child views; without them getChildAt returns null.
		launcher.get().onWindowFocusChanged(true);
		GridView grid = (GridView) launcher.get().findViewById(R.id.GridView01);
		grid.measure(0, 0);
		grid.layout(0, 0, 480, 800);
		assertEquals("Mine", label(grid, 1));
		// The red icon matches the "#de3939" colour chosen above.
		assertEquals(R.drawable.icon_red, icon(grid, 1));
	}

	@Test
	public void detectionWithNoForumThereGivesEngineUnknown() {
		Robolectric.buildActivity(Sessions.class).setup();
		andBBLogin f = form(new Intent().setData(android.net.Uri.parse("ufo://-1")));
		fill(f, "Nothing", DEAD_URL, "bob", "secret");
		f.findViewById(R.id.btLogin).performClick();
		Ui.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(f.getString(R.string.engineUnknown), ShadowToast.getTextOfLatestToast());
		// Unlike the logError case, where the row was saved before the login, a failed detection
		// saves nothing.
		assertNull(Ui.row("SELECT ID FROM SESSIONS WHERE NAME='Nothing'"));
	}

	@Test
	public void choosingAColourRecoloursTheForm() {
		Robolectric.buildActivity(Sessions.class).setup();
		andBBLogin f = form(new Intent().setData(android.net.Uri.parse("ufo://-1")));
		((Spinner) f.findViewById(R.id.Spinner01)).setSelection(2);
		// Runs the spinner's selection callback, which is posted to the main looper, before the
		// colours are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Colour position 2 paints the layout 0xffe737b6 and the URL label the darker 0xffb52b8f.
		assertEquals(0xffe737b6, ((ColorDrawable) f.findViewById(R.id.LinearLayout01).getBackground()).getColor());
		assertEquals(0xffb52b8f, ((ColorDrawable) f.findViewById(R.id.logUrl).getBackground()).getColor());
	}

	@Test
	public void editConnectAndDeleteActOnTheRow() {
		Sessions a = Robolectric.buildActivity(Sessions.class).setup().get();
		// This is the only row, the seeded session, which the grid shows in cell 0.
		String id = Ui.row("SELECT ID FROM SESSIONS")[0];

		Intent edit = tapCell(a, 0, R.string.edit);
		assertEquals("ufo://" + id, edit.getDataString());
		// Edit carries only the row id in its data, so the form loads the stored values itself, as
		// the URL check below shows.
		assertNull(edit.getExtras());
		andBBLogin f = form(edit);
		assertEquals("http://forum.android-software.fr", ((TextView) f.findViewById(R.id.editUrl)).getText().toString());
		fill(f, "Renamed", DEAD_URL, "anonyme", "anonyme");
		((Spinner) f.findViewById(R.id.Spinner02)).setSelection(1);
		f.findViewById(R.id.btLogin).performClick();
		// Saving overwrites the same row, found by its id, rather than adding a new one.
		assertArrayEquals(new String[] {"Renamed", DEAD_URL, "1"}, Ui.row("SELECT NAME,URL,FORUM FROM SESSIONS WHERE ID=" + id));

		Intent connect = tapCell(a, 0, R.string.saveAndLog);
		// Clears any toast left by the save above, so waitFor ends only on the toast from the
		// connect form's own login.
		ShadowToast.reset();
		form(connect);
		// The stored values log in at once, with no tap on the form.
		Ui.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.logError), ShadowToast.getTextOfLatestToast());

		tapCell(a, 0, R.string.delete);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling must leave the row in place; the second delete below confirms and removes it.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.waitFor(() -> !ask.isShowing());
		assertTrue(Ui.row("SELECT ID FROM SESSIONS WHERE ID=" + id) != null);
		tapCell(a, 0, R.string.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(Ui.row("SELECT ID FROM SESSIONS WHERE ID=" + id));
	}
}
