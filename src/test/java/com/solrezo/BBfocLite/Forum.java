package com.solrezo.BBfocLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solrezo.BBfocLite.interfaces.NewPostItem;
import com.solrezo.BBfocLite.interfaces.PostElement;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import forum.ForumServer;

/** Drives the app against the forum stand-in the way a user does: form, lists, topics, compose screen. */
final class Forum {
	static ForumServer start() throws Exception {
		return ForumServer.start(Paths.get("stubs/forum/board.txt"), 0);
	}

	static String url(ForumServer s, String path) {
		return "http://localhost:" + s.port() + "/" + path + "/";
	}

	/** Fills a new session's form and saves it; returns the form once it has started the next screen. */
	static andBBLogin save(String url, String user, String pass, int engine) {
		Robolectric.buildActivity(Sessions.class).setup();
		andBBLogin f = SessionsTest.form(new Intent().setData(Uri.parse("ufo://-1")));
		SessionsTest.fill(f, "Board", url, user, pass);
		((Spinner) f.findViewById(R.id.Spinner02)).setSelection(engine);
		f.findViewById(R.id.btLogin).performClick();
		Ui.waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		return f;
	}

	static Posts login(String url, String user, String pass, int engine) {
		return open(Posts.class, shadowOf(save(url, user, pass, engine)).getNextStartedActivity());
	}

	/** Starts a list or topic screen and waits until its page has loaded. */
	static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		loaded(a);
		return a;
	}

	static void loaded(Activity a) {
		Ui.waitFor(() -> a.findViewById(R.id.load).getVisibility() == View.GONE);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		loaded(a);
	}

	static List<String> titles(Posts a) {
		List<String> out = new ArrayList<String>();
		AdapterView<?> l = (AdapterView<?>) a.findViewById(R.id.Liste);
		for (int i = 0; i < l.getAdapter().getCount(); i++) out.add(((NewPostItem) l.getAdapter().getItem(i)).getTitle());
		return out;
	}

	/** Taps the list row with this title; returns the intent of the screen it starts. */
	static Intent tapped(Posts a, String title) {
		ListView l = (ListView) a.findViewById(R.id.Liste);
		int pos = titles(a).indexOf(title);
		l.performItemClick(null, pos, pos);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps the list row with this title and opens the screen it starts. */
	static Activity tap(Posts a, String title) {
		Intent next = tapped(a, title);
		Class<? extends Activity> c = next.getComponent().getClassName().endsWith(".Post") ? Post.class : Posts.class;
		return open(c, next);
	}

	static List<PostElement> posts(Post a) {
		List<PostElement> out = new ArrayList<PostElement>();
		AdapterView<?> l = (AdapterView<?>) a.findViewById(R.id.Liste);
		for (int i = 0; i < l.getAdapter().getCount(); i++) out.add((PostElement) l.getAdapter().getItem(i));
		return out;
	}

	static List<String> texts(Post a) {
		List<String> out = new ArrayList<String>();
		for (PostElement p : posts(a)) out.add(p.getTextBrut().trim());
		return out;
	}

	/** Taps a post of the topic, then an action of its popup. */
	static void act(Post a, int pos, int action) {
		ListView l = (ListView) a.findViewById(R.id.Liste);
		l.performItemClick(l.getChildAt(pos), pos, l.getAdapter().getItemId(pos));
		Ui.tapAction(a.getString(action));
	}

	/** Fills the compose screen that parent started, sends it and hands its result back. */
	static EditPost compose(Activity parent, String subject, String text) {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		EditPost e = Robolectric.buildActivity(EditPost.class, started.intent).setup().get();
		if (subject != null) ((EditText) e.findViewById(R.id.Subjet)).setText(subject);
		((EditText) e.findViewById(R.id.EditMessage)).setText(text);
		e.findViewById(R.id.valider).performClick();
		if (e.isFinishing())
			shadowOf(parent).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(e).getResultIntent());
		return e;
	}
}
