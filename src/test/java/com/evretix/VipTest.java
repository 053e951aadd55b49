/*
 * Drives the VIP part of the shop app through Robolectric, starting each test from a signed-in
 * main screen and moving between screens by clicks, by the Intents a screen records and by
 * activities built from those Intents. vipEntry and vipHome are the way in, and photo, replyRead
 * and assertPay are shared steps. replyRead reads a screen's private back field so a test can act
 * while a worker's reply has been read but not yet applied on the main looper.
 * goodsOrderLinksItsGoods changes the static Constant.API for one submit and puts it back in a
 * finally block.
 */
package com.evretix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evretix.Activity.AddressActivity;
import com.evretix.Activity.DetailActivity;
import com.evretix.Fragment.CustomerFragment;
import com.evretix.alipay.PayMethodActivity;
import com.evretix.util.Constant;
import com.evretix.Vip.CustomSelectActivity;
import com.evretix.Vip.ExpositionActivity;
import com.evretix.Vip.MakerOrderActivity;
import com.evretix.Vip.VIPorderActivity;
import com.evretix.Vip.VipGOSelectActivity;
import com.evretix.Vip.VipMainActivity;
import com.evretix.Vip.VipOrderDetailActivity;
import com.evretix.shop.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** VIP home and menu, custom orders with photos, VIP orders. */
public class VipTest extends ShopTestCase {

	/** Signs in and taps the left menu's VIP entry. */
	static Activity vipEntry(String name) {
		Activity main = signIn(name, "123456");
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		main.findViewById(R.id.tv_vip).performClick();
		// The main screen is returned rather than the VIP screen, so notVipUser can check that
		// nothing was started from it.
		return main;
	}

	static VipMainActivity vipHome() {
		VipMainActivity vip = next(vipEntry("vipuser"), VipMainActivity.class);
		ListView grid = (ListView) vip.findViewById(R.id.pushvip_gridview);
		// vipHome returns only once the grid has an adapter, so callers can read its rows at once.
		waitUntil(() -> grid.getAdapter() != null);
		return vip;
	}

	/** The VIP home lists the pushed goods, a refresh keeps them once, a tap opens one; the menu reaches its screens. */
	@Test
	public void vipHomeListsPushedGoodsAndMenu() {
		VipMainActivity vip = vipHome();
		ListView grid = (ListView) vip.findViewById(R.id.pushvip_gridview);
		String shown = texts(grid);
		assertTrue(shown, shown.contains("￥2999.00") && shown.contains("￥1899.00"));
		// The old adapter is kept so the wait below can tell when the refresh has set a new one.
		Object first = grid.getAdapter();
		// The refresh listener is called directly instead of through a swipe.
		vip.new listener().onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> grid.getAdapter() != first);
		// Equal texts after the refresh show that the rows were replaced, not appended a second
		// time.
		assertEquals(texts(grid), shown);

		// Position 1 is the second pushed item, which opens DetailActivity with id "8" and
		// is_custom "1".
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

	/** The goods row and the search list the goods, then an idea order with two camera photos shows its detail; no category, no address. */
	@Test
	public void customOrderWithPhoto() throws Exception {
		// The storage state is set before any screen starts, ahead of the camera photos taken
		// below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VipMainActivity vip = vipHome();
		vip.findViewById(R.id.vip_maker).performClick();
		CustomSelectActivity menu = next(vip, CustomSelectActivity.class);
		menu.findViewById(R.id.vip_go).performClick();
		VipGOSelectActivity go = next(menu, VipGOSelectActivity.class);
		go.findViewById(R.id.idea_maker).performClick();
		// The idea Intent is only recorded here; it is used further down to build
		// MakerOrderActivity.
		Intent idea = shadowOf(go).getNextStartedActivity();
		go.findViewById(R.id.goods_maker).performClick();
		// Idling the main looper runs the work the click posted before the wait for the list
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
		ListView goods = (ListView) go.findViewById(R.id.searchlist);
		waitUntil(() -> goods.getAdapter() != null);
		assertTrue(texts(goods), texts(goods).contains("实木茶几"));

		((EditText) go.findViewById(R.id.searchframe)).setText("玉");
		go.findViewById(R.id.search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView found = (ListView) go.findViewById(R.id.searchlist);
		waitUntil(() -> found.getAdapter() != null);
		assertTrue(texts(found), texts(found).contains("定制和田玉镯"));
		// Row 0 of the search for 玉 is the bracelet, whose id is "7".
		found.performItemClick(null, 0, 0);
		Intent detail = shadowOf(go).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("7", detail.getStringExtra("id"));

		MakerOrderActivity form = Robolectric.buildActivity(MakerOrderActivity.class, idea).setup().get();
		assertEquals("支持创意的私人定制", ((TextView) form.findViewById(R.id.title)).getText().toString());
		((EditText) form.findViewById(R.id.leave_note)).setText("刻一个“安”字");
		// With no category chosen, the category check fires before the address check.
		form.findViewById(R.id.sure).performClick();
		assertEquals("请选择定制品类", lastToast());
		form.findViewById(R.id.checkselect1).performClick();
		ListView cmps = (ListView) form.findViewById(R.id.brand_list);
		waitUntil(() -> cmps.getAdapter() != null);
		assertEquals("西子珠宝工坊 | 玉润阁 | ", texts(cmps));
		form.findViewById(R.id.checkselect2).performClick();
		// replyRead waits until category 2's reply has been read without applying it, so the list
		// still shows category 1's rows when row 1 is tapped.
		replyRead(form, "江南裁缝铺");
		cmps.performItemClick(null, 1, 1); // a shown row, tapped while the next category's list arrives
		waitUntil(() -> texts(cmps).equals("江南裁缝铺 | "));
		form.findViewById(R.id.checkselect1).performClick();
		waitUntil(() -> texts(cmps).equals("西子珠宝工坊 | 玉润阁 | "));
		// Row 1 of category 1 is 玉润阁, which the order detail shows below.
		cmps.performItemClick(null, 1, 1);
		form.findViewById(R.id.sure).performClick();
		assertEquals("请选择收货地址", lastToast());

		form.findViewById(R.id.tg_address).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(AddressActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("dd", pick.getStringExtra("tt"));
		// The address screen's result is given back with request code 12 and the extras it would
		// return.
		shadowOf(form).receiveResult(pick, 12, new Intent().putExtra("addid", "3").putExtra("addname", "浙江省杭州市西湖区")
				.putExtra("consignee", "王先生").putExtra("mobile", "13800000002"));
		assertTrue(texts(form.findViewById(R.id.tg_address)).contains("王先生"));

		Drawable empty = form.findViewById(R.id.image3).getBackground();
		photo(form, R.id.image3, null);
		// A cancelled camera leaves the slot's background as the same Drawable instance.
		assertSame(empty, form.findViewById(R.id.image3).getBackground());
		photo(form, R.id.image1, new byte[] { 1, 2, 3 });
		photo(form, R.id.image2, new byte[] { 4, 5, 6 });
		form.findViewById(R.id.sure).performClick();
		VipOrderDetailActivity order = next(form, VipOrderDetailActivity.class);
		assertEquals("定制提交成功", lastToast());
		TextView cmp = (TextView) order.findViewById(R.id.order_cmp);
		waitUntil(() -> cmp.length() > 0);
		String shown = texts(order.getWindow().getDecorView());
		// The detail must hold the workshop picked (玉润阁), its category (珠宝首饰), the unpaid state
		// and the note typed above.
		assertTrue(shown, shown.contains("玉润阁") && shown.contains("珠宝首饰") && shown.contains("尚未支付") && shown.contains("刻一个“安”字"));

		menu.findViewById(R.id.vip_check).performClick();
		ListView orders = (ListView) next(menu, VIPorderActivity.class).findViewById(R.id.listview);
		// Two rows are expected now: the existing order and the one just submitted.
		waitUntil(() -> orders.getAdapter() != null && orders.getChildCount() == 2);
		// The image tag of row 1 holds the first photo's URL; replacing "_0." with "_1." gives the
		// second photo's URL.
		String photo = (String) orders.getChildAt(1).findViewById(R.id.gsimageview).getTag();
		try (InputStream in = new URL(photo).openStream(); InputStream in2 = new URL(photo.replace("_0.", "_1.")).openStream()) {
			// The server must return exactly the bytes written for each photo.
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
			assertArrayEquals(new byte[] { 4, 5, 6 }, in2.readAllBytes());
		}
	}

	/** Takes a photo of the bytes with the camera for an image slot of the form; null backs out of the camera. */
	static void photo(MakerOrderActivity form, int slot, byte[] bytes) throws Exception {
		form.findViewById(slot).performClick();
		// Item 1 of the picker dialog is the camera, as the action checked next confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		if (bytes != null)
			Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), bytes);
		// No bytes means the camera was backed out of: RESULT_CANCELED with no data.
		shadowOf(form).receiveResult(camera, bytes != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	/** List the VIP orders, pay an unpaid one from the list (also while the other tab loads) and from its detail, cancel a paid one. */
	@Test
	public void vipOrdersListCancelDetailPay() throws Exception {
		VipMainActivity vip = vipHome();
		vip.findViewById(R.id.vip_maker).performClick();
		CustomSelectActivity menu = next(vip, CustomSelectActivity.class);
		menu.findViewById(R.id.vip_check).performClick();
		VIPorderActivity list = next(menu, VIPorderActivity.class);
		ListView orders = (ListView) list.findViewById(R.id.listview);
		waitUntil(() -> orders.getChildCount() == 1);
		String shown = texts(orders);
		assertTrue(shown, shown.contains("定制类别:家具") && shown.contains("定制商家:木作工坊") && shown.contains("立即支付"));

		// gsbtn1 pays on an unpaid row; the list passes the amount as "10000.0".
		orders.getChildAt(0).findViewById(R.id.gsbtn1).performClick();
		assertPay(shadowOf(list).getNextStartedActivity(), "2", "10000.0");
		orders.getChildAt(0).findViewById(R.id.gsbtn2).performClick();
		VipOrderDetailActivity detail = next(list, VipOrderDetailActivity.class);
		// gotopay shows once the detail's reply has been applied.
		waitUntil(() -> detail.findViewById(R.id.gotopay).isShown());
		assertTrue(texts(detail.getWindow().getDecorView()).contains("茶几一米四，圆角"));
		detail.findViewById(R.id.pay).performClick();
		// The detail passes the same amount as "10000.00", with two decimals.
		assertPay(shadowOf(detail).getNextStartedActivity(), "2", "10000.00");

		list.findViewById(R.id.gs1).performClick();
		replyRead(list, "西子珠宝工坊");
		// The other tab's reply has been read but not applied, so row 0 is still the unpaid order
		// and gsbtn1 still pays.
		orders.getChildAt(0).findViewById(R.id.gsbtn1).performClick(); // still the unpaid order shown
		assertPay(shadowOf(list).getNextStartedActivity(), "2", "10000.0");
		waitUntil(() -> texts(orders).contains("西子珠宝工坊"));
		// Once the other tab's rows show, row 0 is a paid order and gsbtn1 asks to cancel it.
		orders.getChildAt(0).findViewById(R.id.gsbtn1).performClick();
		waitUntil(() -> lastToast() != null && lastToast().startsWith("退订申请成功"));
	}

	/** Waits, without running the main looper, until the screen's worker thread has read a reply holding text. */
	static void replyRead(Activity screen, String text) throws Exception {
		// getDeclaredField looks only at the screen's own class, so a back field declared in a
		// superclass is not found and NoSuchFieldException is thrown.
		Field back = screen.getClass().getDeclaredField("back");
		back.setAccessible(true);
		// String.valueOf turns a null reply into "null". After 1500 tries of 20 ms (about 30 s),
		// the method returns without failing and the caller's checks decide.
		for (int i = 0; i < 1500 && !String.valueOf(back.get(screen)).contains(text); i++)
			Thread.sleep(20);
		// The extra 100 ms gives the worker time to finish after setting back.
		Thread.sleep(100);
	}

	static void assertPay(Intent pay, String orderId, String amount) {
		assertEquals(PayMethodActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(orderId, pay.getStringExtra("order_id"));
		assertEquals(amount, pay.getStringExtra("order_amount"));
		// The gou extra marks the payment as coming from the VIP screens.
		assertEquals("vip", pay.getStringExtra("gou"));
	}

	/** DetailActivity's vip_maker opens the goods mode: a failed upload says so, the order keeps its goods, and the order list's image opens them. */
	@Test
	public void goodsOrderLinksItsGoods() {
		signIn("vipuser", "123456");
		// The Intent carries the goods extras that DetailActivity's vip_maker would pass.
		Intent fromDetail = new Intent(RuntimeEnvironment.getApplication(), MakerOrderActivity.class).putExtra("action", "goods")
				.putExtra("goods_id", "8").putExtra("goods_name", "实木茶几").putExtra("goods_price", "￥1899.00")
				.putExtra("url", Constant.ServerURL + "images/goods/8.png");
		MakerOrderActivity form = Robolectric.buildActivity(MakerOrderActivity.class, fromDetail).setup().get();
		// Only the goods mode shows tg_goodsname.
		assertTrue(form.findViewById(R.id.tg_goodsname).isShown());
		form.findViewById(R.id.checkselect4).performClick();
		ListView cmps = (ListView) form.findViewById(R.id.brand_list);
		waitUntil(() -> cmps.getAdapter() != null);
		cmps.performItemClick(null, 0, 0);
		((EditText) form.findViewById(R.id.leave_note)).setText("配套茶几");
		form.findViewById(R.id.tg_address).performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), 12,
				new Intent().putExtra("addid", "3").putExtra("addname", "浙江省杭州市西湖区").putExtra("consignee", "王先生").putExtra("mobile", "13800000002"));
		String api = Constant.API;
		// The wrong API base makes this submit fail; the finally block restores it even if the
		// wait times out, so later submits and tests use the right server.
		Constant.API = api + "/none"; // the server answers 404
		try {
			form.findViewById(R.id.sure).performClick();
			waitUntil(() -> "定制提交失败".equals(lastToast()));
		} finally {
			Constant.API = api;
		}
		// The same form is submitted again with the restored API and now opens the order detail.
		form.findViewById(R.id.sure).performClick();
		next(form, VipOrderDetailActivity.class);

		VIPorderActivity list = Robolectric.buildActivity(VIPorderActivity.class).setup().get();
		ListView orders = (ListView) list.findViewById(R.id.listview);
		waitUntil(() -> orders.getChildCount() == 2);
		View image = orders.getChildAt(1).findViewById(R.id.gsimageview);
		// The goods order's image tag is the goods image URL passed in, and tapping it opens goods
		// "8".
		assertEquals(Constant.ServerURL + "images/goods/8.png", image.getTag());
		image.performClick();
		assertEquals("8", shadowOf(list).getNextStartedActivity().getStringExtra("id"));
	}
}
