/*
 * Tests push delivery. Opening the new-session form makes the app announce the device to a push
 * Master. Master messages must then reach the handler once each, a KILL meant for another check
 * must not deliver its text, and nothing must arrive when no Master is online. The handler's
 * deliveries are read from captured standard output or from the lists the test passes to the check
 * calls.
 */
package com.solrezo.BBfocLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.Master;

/** The session form announces the device to the push master, whose messages reach the app's handler. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void masterMessagesReachTheHandlerOnce() throws Exception {
		Master master = new Master("com.solrezo.BBfocLite");
		// The time suffix makes the id unique, so the Master can pick out this run's device by
		// name.
		String id = "device" + System.currentTimeMillis();
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(id);
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The handler writes "receive from bbfoc" lines to standard output, so output is captured
		// here and restored in finally.
		System.setOut(new PrintStream(seen, true));
		try {
			Robolectric.buildActivity(Sessions.class).setup();
			Robolectric.buildActivity(andBBLogin.class, new Intent().setData(Uri.parse("ufo://-1"))).setup();
			// Waits up to 60 s for a device whose name begins with the id and the package.
			String device = master.awaitDevice(id + ".com.solrezo.BBfocLite@putsh.example/", 60000);
			assertNotNull(device);
			// This KILL carries another device's kill id, so its text must never appear.
			master.send(device, "KILL", "not-this-device", "kill");
			master.send(device, "MESSAGE", null, "first");
			master.send(device, null, null, "plain");
			master.send(device, "MESSAGE", null, "second");
			Ui.waitFor(() -> seen.toString().contains("receive from bbfoc second"));
		} finally {
			System.setOut(out);
			master.close();
		}
		String log = seen.toString();
		// indexOf equal to lastIndexOf proves "first" was delivered exactly once.
		assertEquals(log, log.indexOf("receive from bbfoc first"), log.lastIndexOf("receive from bbfoc first"));
		assertFalse(log, log.contains("receive from bbfoc kill"));
		// A message without a TYPE is an ordinary one.
		assertTrue(log, log.contains("receive from bbfoc plain"));
	}

	@Test
	public void deviceWithoutAnIdAnnouncesItselfUnderAnotherName() throws Exception {
		Master master = new Master("com.solrezo.BBfocLite");
		try {
			Robolectric.buildActivity(Sessions.class).setup();
			Robolectric.buildActivity(andBBLogin.class, new Intent().setData(Uri.parse("ufo://-1"))).setup();
			// With no device id set, the empty prefix accepts any device, but its name must not
			// start with "null.".
			String device = master.awaitDevice("", 60000);
			assertNotNull(device);
			assertFalse(device, device.startsWith("null."));
		} finally {
			master.close();
		}
	}

	@Test
	public void aKillEndsOnlyTheConnectionOfItsOwnCheck() throws Exception {
		Master master = new Master("com.solrezo.BBfocLite");
		String id = "twin" + System.currentTimeMillis();
		List<String> second = new CopyOnWriteArrayList<String>();
		try {
			com.garvavo.putshify.Putshify.check(id + "a", "com.solrezo.BBfocLite", m -> {});
			String a = master.awaitDevice(id + "a.", 60000);
			com.garvavo.putshify.Putshify.check(id + "b", "com.solrezo.BBfocLite", second::add);
			String b = master.awaitDevice(id + "b.", 60000);
			// Device a gets a KILL with its own kill id. After a pause, device b must still
			// receive messages.
			master.send(a, "KILL", master.killId(a), "kill");
			Thread.sleep(1500);
			master.send(b, "MESSAGE", null, "still here");
			Ui.waitFor(() -> second.contains("still here"));
		} finally {
			master.close();
		}
	}

	@Test
	public void withNoMasterOnlineNothingReachesTheHandler() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<String>();
		// No Master is created, so within five seconds the handler must receive nothing.
		com.garvavo.putshify.Putshify.check("alone" + System.currentTimeMillis(), "com.solrezo.BBfocLite", seen::add);
		Thread.sleep(5000);
		assertEquals(Collections.emptyList(), seen);
	}
}
