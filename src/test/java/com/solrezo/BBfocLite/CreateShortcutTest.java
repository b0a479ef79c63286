/*
 * Checks the screen that answers a home screen's request for a shortcut. Started with
 * ACTION_CREATE_SHORTCUT, it must list exactly one session. Tapping that session must broadcast a
 * launcher install intent carrying the session's name, the blue icon and an intent that opens the
 * login form on that session. The screen must then finish.
 */
package com.solrezo.BBfocLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A session's shortcut on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateShortcutTest {
	@Test
	public void tappingASessionInstallsItsShortcut() {
		CreateShortcut a = Robolectric.buildActivity(CreateShortcut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		ListView list = a.getListView();
		// On a fresh database the list holds only the seeded session, whose name is checked below.
		assertEquals(1, list.getAdapter().getCount());
		long id = list.getAdapter().getItemId(0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, id);

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast is examined, because earlier broadcasts may already be recorded.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Android Software [FR]", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(a.getResources().getResourceName(R.drawable.icon_blue), icon.resourceName);
		Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(andBBLogin.class.getName(), open.getComponent().getClassName());
		assertEquals("ufo://" + id, open.getDataString());
		assertTrue(a.isFinishing());
	}
}
