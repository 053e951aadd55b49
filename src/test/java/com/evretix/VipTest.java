package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.evretix.Activity.DetailActivity;
import com.evretix.Fragment.CustomerFragment;
import com.evretix.Vip.CustomSelectActivity;
import com.evretix.Vip.ExpositionActivity;
import com.evretix.Vip.VipMainActivity;
import com.evretix.shop.R;

import java.time.Duration;

import org.junit.Test;

/** [vip] J31–J33: VIP home and menu, custom orders with photos, VIP orders. */
public class VipTest extends ShopTestCase {

	/** Signs in and taps the left menu's VIP entry. */
	static Activity vipEntry(String name) {
		Activity main = signIn(name, "123456");
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		main.findViewById(R.id.tv_vip).performClick();
		return main;
	}

	static VipMainActivity vipHome() {
		VipMainActivity vip = next(vipEntry("vipuser"), VipMainActivity.class);
		ListView grid = (ListView) vip.findViewById(R.id.pushvip_gridview);
		waitUntil(() -> grid.getAdapter() != null);
		return vip;
	}

	/** J31: the VIP home lists the pushed goods, a refresh keeps them once, a tap opens one; the menu reaches its screens. */
	@Test
	public void vipHomeListsPushedGoodsAndMenu() {
		VipMainActivity vip = vipHome();
		ListView grid = (ListView) vip.findViewById(R.id.pushvip_gridview);
		String shown = texts(grid);
		assertTrue(shown, shown.contains("￥2999.00") && shown.contains("￥1899.00"));
		Object first = grid.getAdapter();
		vip.new listener().onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> grid.getAdapter() != first);
		assertEquals(texts(grid), shown);

		grid.performItemClick(null, 1, 0);
		Intent detail = shadowOf(vip).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("8", detail.getStringExtra("id"));
		assertEquals("1", detail.getStringExtra("is_custom"));

		vip.findViewById(R.id.vip_maker).performClick();
		CustomSelectActivity menu = next(vip, CustomSelectActivity.class);
		menu.findViewById(R.id.vip_rule).performClick();
		next(menu, ExpositionActivity.class);
		menu.findViewById(R.id.vip_call).performClick();
		next(menu, CustomerFragment.class);
	}

	/** A user who is not a VIP gets the menu's toast and no VIP screen. */
	@Test
	public void notVipUser() {
		Activity main = vipEntry("yueya");
		assertEquals("您当前不是VIP用户!!!", lastToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
