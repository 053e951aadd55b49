/*
 * Checks that this package's launcher entry resolves to LoginAllActiviy and that the activity,
 * once fully set up, shows a sign-in caption with its username, password and submit views visible.
 */
package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.evretix.Activity.LoginAllActiviy;
import com.evretix.shop.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** [build] The launcher opens and shows its sign-in form. */
public class LauncherTest extends ShopTestCase {
	@Test
	public void launcherShowsSignInForm() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The query is limited to this package, so get(0) is its first launcher activity; an empty
		// result throws IndexOutOfBoundsException instead of failing an assertion.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		assertEquals(LoginAllActiviy.class.getName(), ri.activityInfo.name);

		Activity a = Robolectric.buildActivity(LoginAllActiviy.class).setup().get();
		String shown = texts(a.getWindow().getDecorView());
		assertTrue(shown, shown.contains("登录"));
		assertTrue(a.findViewById(R.id.username).isShown());
		assertTrue(a.findViewById(R.id.password).isShown());
		assertTrue(a.findViewById(R.id.submit).isShown());
	}
}
