package com.solrezo.BBfocLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrezo.BBfocLite.interfaces.BoardDocument;
import com.solrezo.BBfocLite.interfaces.Connection;
import com.solrezo.BBfocLite.interfaces.UfoConnectionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import forum.ForumServer;

/** The rules the forum jobs rest on: detection order, paging, the chain of posts, logins. */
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

	private Connection connect(String path, int engine) {
		Connection.makeInstance(engine);
		Connection c = Connection.getInstance();
		c.Init();
		c.setBaseUrl(Forum.url(server, path));
		return c;
	}

	@Test
	public void detectionTellsEachEngineAndNoForum() {
		String[] paths = {"", "pun", "pun2", "smf", "phpbb3", "vb"};
		for (int engine = 0; engine < paths.length; engine++)
			assertEquals(paths[engine], engine, Connection.CheckForumEngine(Forum.url(server, paths[engine])));
		assertEquals(0, Connection.CheckForumEngine(SessionsTest.DEAD_URL));
	}

	@Test
	public void pagesTellCurrentAndNext() throws Exception {
		for (int engine = 1; engine <= 2; engine++) {
			Connection c = connect(engine == 1 ? "pun" : "pun2", engine);
			BoardDocument d = c.getDocument();
			c.getPost(1);
			d.findPages();
			assertEquals(1, d.getPage());
			assertTrue(d.hasNextPage());
			c.reload(2);
			d.findPages();
			assertEquals(2, d.getPage());
			assertTrue(d.hasNextPage());
			c.reload(3);
			d.findPages();
			assertEquals(3, d.getPage());
			assertFalse(d.hasNextPage());
		}
	}

	@Test
	public void postsChainInPageOrder() throws Exception {
		for (int engine = 1; engine <= 2; engine++) {
			Connection c = connect(engine == 1 ? "pun" : "pun2", engine);
			c.getPost(5);
			BoardDocument d = c.getDocument();
			d.findPosts();
			assertEquals(6, d.getLastPost());
			assertEquals(3, d.getElements().size());
			assertEquals(0, d.getPost(4).getPrev());
			assertEquals(5, d.getPost(4).getNext());
			assertEquals(4, d.getPost(5).getPrev());
			assertEquals(6, d.getPost(5).getNext());
			assertEquals(0, d.getPost(6).getNext());
		}
	}

	@Test
	public void loginNeedsTheRightPasswordAndAnAnswer() throws Exception {
		for (int engine = 1; engine <= 2; engine++) {
			String path = engine == 1 ? "pun" : "pun2";
			assertFalse(connect(path, engine).login("bob", "wrong"));
			assertFalse(connect(path, engine).login("nobody", "builder"));
			assertTrue(connect(path, engine).login("bob", "builder"));
		}
		// PunConnection stops when the server does not answer; Pun2Connection reports a refusal.
		Connection c = connect("pun", 1);
		c.setBaseUrl(SessionsTest.DEAD_URL);
		try {
			c.login("bob", "builder");
			fail();
		} catch (UfoConnectionException expected) {
		}
		c = connect("pun2", 2);
		c.setBaseUrl(SessionsTest.DEAD_URL);
		assertFalse(c.login("bob", "builder"));
	}
}
