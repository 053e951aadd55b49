package com.evretix;

import android.app.Activity;

import com.evretix.Activity.LoginAllActiviy;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): runs the shop server's stand-in, launches the launcher activity in
 * Robolectric and prints what its screen shows. Left out of the test run; `-Dtest=Start` runs it.
 */
public class Start extends ShopTestCase {
	@Test
	public void start() {
		Activity a = Robolectric.buildActivity(LoginAllActiviy.class).setup().get();
		System.out.println("shop server: " + com.evretix.util.Constant.API);
		System.out.println(a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView()));
	}
}
