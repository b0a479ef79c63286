/*
 * Runs the same user journeys once per forum engine: saving and detecting a session, logging in,
 * browsing lists and pages, reading a topic, replying, starting a topic, quoting and editing. Each
 * run starts a fresh ForumServer from the board file before the test and stops it afterwards, so a
 * post written in one test never shows up in another. All the screen driving goes through the
 * Forum helper, which waits for each page to load before the assertions read it.
 */
package com.solrezo.BBfocLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.solrezo.BBfocLite.interfaces.PostElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import forum.ForumServer;

/** Logging in, browsing, reading, replying, starting topics, quoting and editing on each engine, as a user runs them from the launcher against the forum stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ForumJobsTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> engines() {
		return Arrays.asList(new Object[][] {{"pun", 1, true}, {"pun2", 2, false}, {"smf", 3, false}, {"phpbb3", 4, false}, {"vb", 5, false}});
	}

	private final String path;
	private final int engine;
	private final boolean delays;
	private ForumServer server;
	private String url;

	public ForumJobsTest(String path, int engine, boolean delays) {
		this.path = path;
		this.engine = engine;
		this.delays = delays;
	}

	@Before
	public void startForum() throws Exception {
		server = Forum.start();
		url = Forum.url(server, path);
	}

	@After
	public void stopForum() {
		server.stop();
	}

	@Test
	public void detectionFindsTheEngineAndStoresIt() {
		// Selection 0 leaves the engine unchosen, so the FORUM value saved must be the number that
		// detection found.
		Forum.save(url, "bob", "builder", 0);
		assertEquals(String.valueOf(engine), Ui.row("SELECT FORUM FROM SESSIONS WHERE NAME='Board'")[0]);
	}

	@Test
	public void wrongPasswordStillOpensTheIndex() {
		// A refused login shows the logError2 toast but still lands on the forum index, General
		// and Help.
		Posts p = Forum.login(url, "bob", "wrong", engine);
		assertEquals(p.getString(R.string.logError2), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("General", "Help"), Forum.titles(p));
	}

	@Test
	public void listsOpenFromTheirButtonsAndPage() {
		// Logging in lands on the recent topics. The first page has no previous button.
		Posts p = Forum.login(url, "bob", "builder", engine);
		assertEquals(Arrays.asList("Random chatter", "Board rules", "Favourite books"), Forum.titles(p));
		assertEquals(View.GONE, p.findViewById(R.id.imgPrev).getVisibility());
		Forum.click(p, R.id.imgNext);
		assertEquals(Arrays.asList("Weekend plans", "Introduce yourself", "Welcome to the board"), Forum.titles(p));
		Forum.click(p, R.id.imgPrev);
		assertEquals("Random chatter", Forum.titles(p).get(0));
		Forum.click(p, R.id.active);
		// The active list holds two of the topics. The index button returns to the forum index.
		assertEquals(Arrays.asList("Welcome to the board", "Weekend plans"), Forum.titles(p));
		Forum.click(p, R.id.index);
		assertEquals(Arrays.asList("General", "Help"), Forum.titles(p));

		Posts general = (Posts) Forum.tap(p, "General");
		// The forum screen offers a new-topic button. "Off topic" heads both of its pages, so a
		// subforum row appears again ahead of the topics on each page.
		assertEquals(Arrays.asList("Off topic", "Favourite books", "Weekend plans", "Introduce yourself"), Forum.titles(general));
		assertEquals(View.VISIBLE, general.findViewById(R.id.newpost).getVisibility());
		Forum.click(general, R.id.imgNext);
		assertEquals(Arrays.asList("Off topic", "Welcome to the board"), Forum.titles(general));
		Posts sub = (Posts) Forum.tap(general, "Off topic");
		assertEquals(Arrays.asList("Random chatter"), Forum.titles(sub));
	}

	@Test
	public void topicShowsItsPostsInOrderAndPages() {
		// Reports a connected wifi network to the app before logging in. The avatar checks at the
		// end run under this state.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Posts p = Forum.login(url, "bob", "builder", engine);
		Forum.click(p, R.id.imgNext);
		// The list links a topic by its last post, so the topic opens on its last page.
		Post t = (Post) Forum.tap(p, "Welcome to the board");
		assertEquals(Arrays.asList("You are welcome."), Forum.texts(t));
		Forum.click(t, R.id.imgPrev);
		assertEquals(Arrays.asList("Where are the rules?", "In the Help forum.", "Found them, thanks."), Forum.texts(t));
		Forum.click(t, R.id.imgPrev);
		List<PostElement> first = Forum.posts(t);
		// On the topic's first page the previous button is hidden. The first two posts are alice's
		// and bob's.
		assertEquals(View.GONE, t.findViewById(R.id.imgPrev).getVisibility());
		assertEquals("alice", first.get(0).getAuthor());
		assertEquals("bob", first.get(1).getAuthor());
		assertEquals("Hello and welcome, everybody.", first.get(0).getTextBrut().trim());
		Forum.click(t, R.id.imgNext);
		assertEquals("Where are the rules?", Forum.texts(t).get(0));
		// A rotation that the screen handles itself keeps the posts shown.
		t.onConfigurationChanged(t.getResources().getConfiguration());
		assertEquals(3, Forum.posts(t).size());
		// alice has an avatar, bob none.
		Ui.waitFor(() -> Forum.posts(t).get(1).getBitmap() != null);
		// Only the second post gets a bitmap, and the two posts carry different avatar values.
		assertNull(Forum.posts(t).get(0).getBitmap());
		assertNotEquals(Forum.posts(t).get(1).getAvatar(), Forum.posts(t).get(0).getAvatar());
	}

	@Test
	public void replyAppearsOnTheTopicAndTheDelayHolds() {
		Posts p = Forum.login(url, "bob", "builder", engine);
		Post t = (Post) Forum.tap(p, "Random chatter");
		assertEquals(View.VISIBLE, t.findViewById(R.id.comment).getVisibility());
		t.findViewById(R.id.comment).performClick();
		Forum.compose(t, null, "Sunny here too.");
		// Sending the reply finishes the topic screen. A fresh copy is therefore opened from the
		// recent list.
		assertTrue(t.isFinishing());

		Forum.click(p, R.id.recents);
		Post again = (Post) Forum.tap(p, "Random chatter");
		List<String> texts = Forum.texts(again);
		assertEquals("Nice weather today.", texts.get(0));
		assertTrue(texts.get(1), texts.get(1).startsWith("Sunny here too."));
		// A sent reply ends with the app's demo text appended after the typed words.
		assertTrue(texts.get(1), texts.get(1).endsWith(p.getString(R.string.demo)));
		assertEquals("bob", Forum.posts(again).get(1).getAuthor());

		again.findViewById(R.id.comment).performClick();
		// Clearing the toasts first ensures that any delay toast comes from this second send.
		ShadowToast.reset();
		EditPost second = Forum.compose(again, null, "Too soon?");
		// Only on engines that delay replies does the compose screen stay open, with the delay
		// toast shown.
		assertEquals(delays, !second.isFinishing());
		if (delays) assertEquals(p.getString(R.string.delay), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newTopicAppearsInItsForum() {
		Posts p = Forum.login(url, "bob", "builder", engine);
		Forum.click(p, R.id.index);
		// The board is rotated before the topic is written, as a user may.
		ActivityController<Posts> board = Robolectric.buildActivity(Posts.class, Forum.tapped(p, "Help")).setup();
		Forum.loaded(board.get());
		// recreate swaps in a new activity, as a rotation does. The compose result and the
		// refreshed list therefore belong to the recreated screen.
		Posts help = board.recreate().get();
		help.findViewById(R.id.newpost).performClick();
		Forum.compose(help, "Lost password", "How do I get it back?");
		// The list reloads after the result arrives, so the test waits for the second title before
		// reading.
		Ui.waitFor(() -> Forum.titles(help).size() == 2);
		assertEquals(Arrays.asList("Lost password", "Board rules"), Forum.titles(help));
		Post t = (Post) Forum.tap(help, "Lost password");
		assertTrue(Forum.texts(t).get(0).startsWith("How do I get it back?"));
		assertEquals("bob", Forum.posts(t).get(0).getAuthor().trim());
	}

	@Test
	public void quotedReplyShowsTheQuoteAndTheNewText() {
		// Logged in as alice, so the popup's quote action acts on bob's post at position 0.
		Posts p = Forum.login(url, "alice", "wonderland", engine);
		Post t = (Post) Forum.tap(p, "Random chatter");
		Forum.act(t, 0, R.string.quote);
		Forum.compose(t, null, "Agreed.");
		Forum.click(p, R.id.recents);
		List<String> texts = Forum.texts((Post) Forum.tap(p, "Random chatter"));
		assertTrue(texts.get(1), texts.get(1).startsWith("[quote=bob]Nice weather today.[/quote]\nAgreed."));
	}

	@Test
	public void editedPostShowsItsNewText() {
		Posts p = Forum.login(url, "bob", "builder", engine);
		Post t = (Post) Forum.tap(p, "Random chatter");
		Forum.act(t, 0, R.string.modify);
		// The edit screen receives the post's current text in the MODIFY extra.
		assertEquals("Nice weather today.", shadowOf(t).peekNextStartedActivityForResult().intent.getStringExtra("MODIFY"));
		EditPost e = Forum.compose(t, null, "Rainy now.");
		assertTrue(e.isFinishing());
		assertTrue(t.isFinishing());
		Forum.click(p, R.id.recents);
		List<String> texts = Forum.texts((Post) Forum.tap(p, "Random chatter"));
		// Editing replaces the post instead of adding one, so the topic still holds a single post.
		assertEquals(1, texts.size());
		assertTrue(texts.get(0), texts.get(0).startsWith("Rainy now."));
	}
}
