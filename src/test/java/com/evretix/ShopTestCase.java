package com.evretix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evretix.Activity.LoginAllActiviy;
import com.evretix.server.ShopServer;
import com.evretix.shop.R;
import com.evretix.util.Constant;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the job tests: the shop server's stand-in runs from its seed, and the helpers wait for
 * the screens' worker threads the way a user waits for a reply.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {
	@Before
	public void startServer() {
		ShopServer.start();
		ShopServer.reset();
	}

	/** Idles the main looper until cond holds (worker threads and Volley post their replies to it). */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the screen");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits, handling none, until n messages for h wait on the main looper (the replies of workers running at once). */
	public static void waitQueued(Handler h, int n) {
		MessageQueue q = Looper.getMainLooper().getQueue();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			int c = 0;
			synchronized (q) {
				for (Message m = ReflectionHelpers.getField(q, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
					if (m.getTarget() == h) c++;
			}
			if (c >= n) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the replies");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs act while the screens' requests find no server (nothing listens on the port they call). */
	public static void offline(Runnable act) {
		String api = Constant.API;
		try (ServerSocket s = new ServerSocket(0)) {
			Constant.API = "http://127.0.0.1:" + s.getLocalPort() + "/api";
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		try {
			act.run();
		} finally {
			Constant.API = api;
		}
	}

	/** Waits for the activity to start another screen and opens that screen. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Signs in through the launcher as a user does and returns the screen it opens (MainActivity). */
	public static Activity signIn(String name, String password) {
		LoginAllActiviy login = Robolectric.buildActivity(LoginAllActiviy.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.submit).performClick();
		return next(login, com.evretix.Activity.MainActivity.class);
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text the view shows, in order, for assertions and for the start command. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) t = ((TextView) v).getHint();
			if (t != null && t.length() > 0) sb.append(t).append(" | ");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
