/*
 * Tests, directly against Connection and the screens, the rules the user journeys depend on. These
 * cover engine detection, page stepping, how posts on a page link to each other, login outcomes,
 * failing replies, image addresses, and how the list and topic screens start or fail. Connection
 * is a static single instance, so connect rebuilds it for the chosen engine each time. A
 * ForumServer started from the board file is live around each test.
 */
package com.solrezo.BBfocLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrezo.BBfocLite.interfaces.BoardDocument;
import com.solrezo.BBfocLite.interfaces.Connection;
import com.solrezo.BBfocLite.interfaces.NewPostItem;
import com.solrezo.BBfocLite.interfaces.PostElement;
import com.solrezo.BBfocLite.interfaces.UfoConnectionException;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import forum.ForumServer;

/** The rules the forum jobs rest on: detection order, paging, the chain of posts, logins, the screens' starts and errors. */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest {
	private ForumServer server;

	@Before
	public void startForum() throws Exception {
		server = Forum.start();
	}

	@After
	public void stopForum() {
		server.stop();
	}

	/**
	 * makeInstance replaces the shared instance, and later calls use whatever getInstance returns.
	 * Init runs before the base URL is set.
	 */
	private Connection connect(String path, int engine) {
		Connection.makeInstance(engine);
		Connection c = Connection.getInstance();
		c.Init();
		c.setBaseUrl(Forum.url(server, path));
		return c;
	}

	@Test
	public void detectionTellsEachEngineAndNoForum() {
		for (int engine = 0; engine < PATHS.length; engine++)
			assertEquals(PATHS[engine], engine, Connection.CheckForumEngine(Forum.url(server, PATHS[engine])));
		assertEquals(0, Connection.CheckForumEngine(SessionsTest.DEAD_URL));
	}

	/**
	 * The index is the engine number: PATHS[1] is "pun" and PATHS[5] is "vb".
	 */
	static final String[] PATHS = {"", "pun", "pun2", "smf", "phpbb3", "vb"};

	/** Opens a topic, logged in, at the page holding post pid (SMF links topics by address, not by post). */
	private Connection topic(int engine, int topic, int pid) throws UfoConnectionException {
		Connection c = connect(PATHS[engine], engine);
		c.login("bob", "builder");
		// Engine 3 opens a topic through its forum address, engine 5 through the topic number, and
		// the others through the post id.
		if (engine == 3) c.getForum("index.php?topic=" + topic + ".msg" + pid);
		else c.getPost(engine == 5 ? topic : pid);
		return c;
	}

	@Test
	public void pagesStepBothWays() throws Exception {
		// Each step is {page to load, 1 if a next page exists}. For example {3, 0} means page 3 is
		// the last, so topic 1 spans three pages.
		int[][] steps = {{2, 1}, {3, 0}, {2, 1}, {1, 1}};
		for (int engine = 1; engine <= 5; engine++) {
			Connection c = topic(engine, 1, 1);
			BoardDocument d = c.getDocument();
			d.findPages();
			assertEquals(PATHS[engine], 1, d.getPage());
			for (int[] step : steps) {
				c.reload(step[0]);
				d.findPages();
				assertEquals(PATHS[engine], step[0], d.getPage());
				assertEquals(PATHS[engine], step[1] == 1, d.hasNextPage());
			}
		}
	}

	@Test
	public void postsChainInPageOrder() throws Exception {
		for (int engine = 1; engine <= 5; engine++) {
			Connection c = topic(engine, 1, 5);
			// vBulletin opens a thread by its number, on its first page.
			if (engine == 5) c.reload(2);
			BoardDocument d = c.getDocument();
			d.findPosts();
			PostElement last = d.getPost(d.getLastPost());
			// Walking back twice from the last post reaches the page's first post. A prev or next
			// of 0 marks the page's ends.
			PostElement first = d.getPost(d.getPost(last.getPrev()).getPrev());
			assertEquals(PATHS[engine], 0, first.getPrev());
			assertEquals(0, last.getNext());
			assertEquals(3, d.getElements().size());
			assertEquals("Where are the rules?", first.getTextBrut().trim());
			assertEquals("In the Help forum.", d.getPost(first.getNext()).getTextBrut().trim());
			assertEquals("Found them, thanks.", last.getTextBrut().trim());
			assertEquals("bob", first.getAuthor().trim());
			// Only engines 1 and 2 are checked for post dates and member titles.
			if (engine <= 2) {
				assertEquals("2026-01-03 09:00", first.getDate().trim());
				assertEquals("Member", first.getTitre());
			}
		}
	}

	@Test
	public void loginNeedsTheRightPasswordAndAnAnswer() throws Exception {
		for (int engine = 1; engine <= 5; engine++) {
			String path = PATHS[engine];
			assertFalse(path, connect(path, engine).login("bob", "wrong"));
			assertFalse(path, connect(path, engine).login("nobody", "builder"));
			Connection c = connect(path, engine);
			assertTrue(path, c.login("bob", "builder"));
			// The cookie of the first login does not make a refused one pass.
			assertFalse(path, c.login("bob", "wrong"));
			// A server that does not answer stops the login.
			c.setBaseUrl(SessionsTest.DEAD_URL);
			try {
				c.login("bob", "builder");
				fail(path);
			} catch (UfoConnectionException e) {
			}
		}
	}

	@Test
	public void aReplyToAForumGoneFails() throws Exception {
		for (int engine = 1; engine <= 5; engine++) {
			Connection c = topic(engine, 1, 5);
			c.getDocument().findPosts();
			// The server is stopped after the page has loaded, so only the reply meets a dead
			// server. It is restarted for the next engine and for the teardown stop.
			server.stop();
			try {
				c.postReply("Still there?", null);
				fail(PATHS[engine]);
			} catch (UfoConnectionException e) {
			}
			server = Forum.start();
		}
	}

	@Test
	public void vBulletinImagesKeepAnAbsoluteAddress() throws Exception {
		Connection c = connect("vb", 5);
		c.getDocument().init(new StringEntity("<table class=\"tborder\" id=\"post7\"><tr><td><a class=\"bigusername\">bob</a><div class=\"smallfont\">Member</div>"
				+ "<div class=\"smallfont\"></div><div id=\"post_message_7\"><img src=\"images/smile.gif\" /><img src=\"https://pictures.example/cat.png\" /></div></td></tr></table>"));
		c.getDocument().setUrl(c.getUrl());
		c.getDocument().findPosts();
		// The relative smiley path gets the connection's URL in front, while the absolute image
		// address is kept unchanged.
		assertEquals("<img src=\"" + c.getUrl() + "images/smile.gif\" /><img src=\"https://pictures.example/cat.png\" />", c.getDocument().getPost(7).getText());
	}

	@Test
	public void listsOpenWithoutExtrasFollowBoardLinksAndCloseWithoutAConnection() throws Exception {
		connect("pun", 1).login("bob", "builder");
		// No extras: the recent topics.
		Posts p = Forum.open(Posts.class, new Intent());
		assertEquals(Arrays.asList("Random chatter", "Board rules", "Favourite books"), Forum.titles(p));
		// A board link with more parameters after its number opens that forum.
		ListView l = (ListView) p.findViewById(R.id.Liste);
		((NewPostsListAdapter) l.getAdapter()).AddItem(new NewPostItem("Help", "viewforum.php?id=2&p=1", "", "", true));
		// The ID is read from the number after id=, and the &p=1 that follows is ignored, giving
		// 2.
		assertEquals(2, Forum.tapped(p, "Help").getIntExtra("ID", 0));

		Field me = Connection.class.getDeclaredField("_me");
		me.setAccessible(true);
		// Clearing the private static _me leaves no connection. A list screen started with a NAME
		// extra must then toast conError and finish.
		me.set(null, null);
		p = Robolectric.buildActivity(Posts.class, new Intent().putExtra("NAME", "Board")).setup().get();
		assertTrue(p.isFinishing());
		assertEquals(p.getString(R.string.conError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topicThatFailsToLoadReleasesTheScreen() {
		connect("pun", 1).setBaseUrl(SessionsTest.DEAD_URL);
		Post t = Forum.open(Post.class, new Intent().putExtra("ID", 5));
		assertEquals(t.getString(R.string.conError), ShadowToast.getTextOfLatestToast());
		// A topic that fails to load shows conError and puts the requested orientation back to
		// sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, t.getRequestedOrientation());
	}

	@Test
	public void aListRowIsNotReusedFromAnEmptyEntry() {
		NewPostsListAdapter a = new NewPostsListAdapter(RuntimeEnvironment.getApplication());
		a.AddItem(null);
		a.AddItem(new NewPostItem("Board rules", "viewtopic.php?id=2", "alice", "", false));
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		// The row built for the null entry is passed back as the recycled view for position 1,
		// which must still show its own title.
		View row = a.getView(1, a.getView(0, null, parent), parent);
		assertEquals("Board rules", ((TextView) row.findViewById(R.id.postTitle)).getText().toString());
	}
}
