/*
 * Tests the rules the sessions screens depend on: the database upgrade and its one-time seed, the
 * colour palette's lookups both ways with their fallbacks, and how the compose screen's buttons
 * edit the message text around the selection.
 */
package com.solrezo.BBfocLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the sessions screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void upgradeOnANewDatabaseAddsColumnsAndSeedsOnce() {
		DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
		db.openDataBase();
		db.upgrade();
		// Running the upgrade twice must still leave version 6 and a single seeded session. The
		// session created here brings the count to 2.
		db.upgrade();
		db.createSession("n", "u", "l", "p", "#555555", 3, "");
		db.close();
		assertArrayEquals(new String[] {"6"}, Ui.row("SELECT VER FROM VERSION"));
		assertArrayEquals(new String[] {"2"}, Ui.row("SELECT COUNT(*) FROM SESSIONS"));
		assertArrayEquals(new String[] {"Android Software [FR]", ""}, Ui.row("SELECT NAME,COLOR FROM SESSIONS WHERE FORUM IS NULL"));
		assertArrayEquals(new String[] {"#555555", "3", ""}, Ui.row("SELECT COLOR,FORUM,ENCODAGE FROM SESSIONS WHERE NAME='n'"));
	}

	@Test
	public void paletteMapsBothWaysAndFallsBack() {
		// Indexes 0 to 5 map to colours and back. An unknown colour or null maps to 0.
		for (int i = 0; i < 6; i++) assertEquals(i, SystemColors.revert(SystemColors.getPrimary(i)));
		assertEquals(0, SystemColors.revert("#97C024"));
		assertEquals(0, SystemColors.revert(null));
		assertEquals("#567500", SystemColors.getSecondary(1));
		assertEquals("#000000", SystemColors.getSecondary(9));
		assertNull(SystemColors.getPrimary(9));
		// getPrimary(9) returns null yet still makes 9 the current index, and the secondary colour
		// falls back to black.
		assertEquals(9, SystemColors.getCurrent());
	}

	@Test
	public void composeButtonsWrapTheSelectionAndInsertSmileys() {
		// The screens take the colour of the session last loaded.
		SystemColors.getPrimary(1);
		EditPost e = Robolectric.buildActivity(EditPost.class).setup().get();
		EditText text = (EditText) e.findViewById(R.id.EditMessage);
		e.findViewById(R.id.btBold).performClick();
		assertEquals("[b][/b]", text.getText().toString());
		// With nothing selected, bold inserts an empty pair and leaves the caret between the tags,
		// at 3.
		assertEquals(3, text.getSelectionStart());
		text.setText("say hello");
		// The selection runs backwards from 9 to 4 but still wraps "hello". The caret ends after
		// [/i], at 16, the new length.
		text.setSelection(9, 4);
		e.findViewById(R.id.italic).performClick();
		assertEquals("say [i]hello[/i]", text.getText().toString());
		assertEquals(16, text.getSelectionStart());
		text.setSelection(3);
		e.findViewById(R.id.Smile).performClick();
		// The fourth smiley is inserted at the caret, at 3, padded with spaces on both sides,
		// which leaves two spaces before [i].
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		assertEquals("say :D  [i]hello[/i]", text.getText().toString());
	}
}
