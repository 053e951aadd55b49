/*
 * Drives screens and widgets outside the home flow against the seeded user "yueya": the
 * push-message list and the customer-service page reached from MainActivity's left drawer, then,
 * each in a bare host, the account-kind chooser, several fragments, two drawing views and two list
 * adapters. fromLeftMenu signs in and clicks a drawer entry, next picks up the screen it started,
 * and load and waitRows poll until a newly set adapter has its rows both in data and as laid-out
 * children. LeftFragment2's checks depend on the order of writes to the shared "user" preferences.
 */
package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.evretix.Activity.CompanyRegisterActivity;
import com.evretix.Activity.DetailActivity;
import com.evretix.Activity.LoginActionSelectActivity;
import com.evretix.Activity.LoginAllActiviy;
import com.evretix.Activity.RegisterActivity;
import com.evretix.Activity.SearchActivity;
import com.evretix.Activity.ShopingCar;
import com.evretix.Adapter.NotegoodsAdapter;
import com.evretix.Adapter.NotewordAdapter;
import com.evretix.Adapter.PrivateListingAdapter;
import com.evretix.Adapter.popup_spinnerAdapter;
import com.evretix.Fragment.ContactUsFragment;
import com.evretix.Fragment.CustomerFragment;
import com.evretix.Fragment.LeftFragment2;
import com.evretix.Fragment.MyFragment;
import com.evretix.Fragment.NoteFragment;
import com.evretix.Qrscan.CaptureActivity;
import com.evretix.View.HotGoodsView;
import com.evretix.View.MaskFilterView;
import com.evretix.View.SlideView;
import com.evretix.View.SlingActivity;
import com.evretix.common.ShopingCarList;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.ImageDownLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Push messages, customer service and the pieces nothing in the app starts. */
public class MiscTest extends ShopTestCase {

	/** Signs in, opens the left drawer of MainActivity and clicks one of its entries. */
	private static Activity fromLeftMenu(int entry) {
		// Opening without animation leaves the drawer fully open at once, so the entry can be
		// clicked with no slide to wait out.
		Activity main = signIn("yueya", "123456");
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		main.findViewById(entry).performClick();
		return main;
	}

	/** Waits for n rows from the given adapter. */
	private static void waitRows(ListView list, Object adapter, int n) {
		// The list must still hold this exact adapter, not a newer one, and getChildCount must
		// equal n too, because callers use getChildAt on every row right after.
		waitUntil(() -> list.getAdapter() == adapter && adapter != null && list.getAdapter().getCount() == n && list.getChildCount() == n);
	}

	/** Clicks a tab and waits for a new adapter of the given kind with n rows. */
	private static void load(ListView list, View tab, Class<?> kind, int n) {
		// With no tab, before is null, so any adapter of the given kind counts as new; this covers
		// the first load a screen starts by itself, e.g. load(list, null, NotegoodsAdapter.class,
		// 3).
		Object before = tab == null ? null : list.getAdapter();
		if (tab != null) tab.performClick();
		// Checking identity as well as kind stops the previous tab's adapter, or an equal-kind one
		// already shown, from ending the wait.
		waitUntil(() -> list.getAdapter() != before && kind.isInstance(list.getAdapter()));
		// waitRows is pinned to the adapter seen now; if a later reply replaces it, the wait keeps
		// polling for this one.
		waitRows(list, list.getAdapter(), n);
	}

	@Test
	public void pushMessagesFromLeftMenu() {
		NoteFragment note = next(fromLeftMenu(R.id.tv_push), NoteFragment.class);
		ListView list = note.findViewById(R.id.note_list);
		// goods push first: the three goods on promotion, each opening its detail page
		load(list, null, NotegoodsAdapter.class, 3);
		String goods = texts(list.getChildAt(0));
		assertTrue(goods, goods.contains("西湖鲜牛奶") && goods.contains("价格:10.00") && goods.contains("促销开始 "));
		// Row 0 holds goods 1, so its detail intent carries "1" as the id extra.
		list.getChildAt(0).findViewById(R.id.note_item).performClick();
		Intent detail = shadowOf(note).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("id"));

		// both tabs tapped at once: each reply fills a list of its own, so the list shows one kind only
		note.findViewById(R.id.note_word).performClick();
		// Both clicks happen before either reply is handled; waitQueued waits for two messages on
		// the fragment's handler, and one idle runs both. Each tab has three rows here, so a
		// shared list would show 6 instead of 3.
		note.findViewById(R.id.note_goods).performClick();
		waitQueued(ReflectionHelpers.getField(note, "mHandler"), 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());

		// messages: the first is read (grey), the second unread (black); clicking it shows it and marks it read
		load(list, note.findViewById(R.id.note_word), NotewordAdapter.class, 3);
		TextView title = list.getChildAt(1).findViewById(R.id.note_title);
		// 0xFF68838B is the opaque grey of a read title and 0xFF000000 the opaque black of an
		// unread one.
		assertEquals(0xFF68838B, ((TextView) list.getChildAt(0).findViewById(R.id.note_title)).getCurrentTextColor());
		assertEquals(0xFF000000, title.getCurrentTextColor());
		list.getChildAt(1).findViewById(R.id.note_item).performClick();
		assertTrue(list.getChildAt(1).findViewById(R.id.note_content).isShown());
		// The row's "i" value turning to "2" is what the test takes as the read mark, set after a
		// server round trip.
		waitUntil(() -> "2".equals(((Map<?, ?>) list.getAdapter().getItem(1)).get("i")));
		// Reloading the tab fetches fresh rows, so the grey now shown comes from the server's
		// state rather than the local item.
		load(list, note.findViewById(R.id.note_word), NotewordAdapter.class, 3);
		assertEquals(0xFF68838B, ((TextView) list.getChildAt(1).findViewById(R.id.note_title)).getCurrentTextColor());

		// long press asks before deleting; a message read while a delete is on its way is still the one
		// marked; after the last one the server has nothing to push
		Object third = list.getAdapter().getItem(2);
		// Each round deletes the top row; n is the count before it, so the list goes 3, 2, 1, 0.
		for (int n = 3; n > 0; n--) {
			list.getChildAt(0).findViewById(R.id.note_item).performLongClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("确定删除该消息吗？", shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// In the first round only, tasks run one at a time just until the dialog closes, so
			// the delete is sent but its reply not yet handled; reading the third row then must
			// mark that same message, seen through the kept map, while the list drops to 2.
			if (n == 3) {
				while (dialog.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
				list.getChildAt(2).findViewById(R.id.note_item).performClick();
				waitUntil(() -> list.getAdapter().getCount() == 2 && "2".equals(((Map<?, ?>) third).get("i")));
			}
			// On the last round n - 1 is 0, so this waits for an empty list.
			waitRows(list, list.getAdapter(), n - 1);
		}
		// With every message deleted, reloading the tab gets nothing and the empty-push toast
		// shows.
		note.findViewById(R.id.note_word).performClick();
		waitUntil(() -> "推送区没有任何信息".equals(lastToast()));
	}

	@Test
	public void customerServiceFromLeftMenu() {
		CustomerFragment about = next(fromLeftMenu(R.id.tv_Customerservice), CustomerFragment.class);
		assertEquals("关于商城", about.tv_Title.getText().toString());
		// tv_phone starts an ACTION_CALL with a tel: URI; tv_url starts an intent carrying the
		// site as its data.
		about.findViewById(R.id.tv_phone).performClick();
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());
		about.findViewById(R.id.tv_url).performClick();
		assertEquals("http://www.shop.example", shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.tv_Right_tow).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		about.findViewById(R.id.tv_Left).performClick();
		assertTrue(about.isFinishing());
	}

	/**
	 * Each call takes the next started intent off the shadow's queue, so repeated calls need one
	 * new start each, or they return null.
	 */
	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void piecesWorkWhenTheirHostStartsThem() throws Exception {
		// LoginActionSelectActivity: login or register for each kind of account
		for (String action : new String[] { "vip", "company", "person" }) {
			Intent in = new Intent().putExtra("action", action);
			LoginActionSelectActivity sel = Robolectric.buildActivity(LoginActionSelectActivity.class, in).setup().get();
			sel.findViewById(R.id.login).performClick();
			Intent login = started(sel);
			assertEquals(LoginAllActiviy.class.getName(), login.getComponent().getClassName());
			assertEquals(action, login.getStringExtra("action"));
			assertFalse(sel.isFinishing());
			sel.findViewById(R.id.register).performClick();
			Intent reg = started(sel);
			assertEquals((action.equals("person") ? RegisterActivity.class : CaptureActivity.class).getName(), reg.getComponent().getClassName());
			assertEquals(action, reg.getStringExtra("action"));
			assertTrue(sel.isFinishing());
		}
		// CompanyRegisterActivity is checked only for its caption, and SlingActivity only for not
		// finishing during setup.
		Activity company = Robolectric.buildActivity(CompanyRegisterActivity.class).setup().get();
		assertTrue(texts(company.getWindow().getDecorView()).contains("企业注册"));
		assertFalse(Robolectric.buildActivity(SlingActivity.class).setup().get().isFinishing());

		// ContactUsFragment (a framework fragment) shows article 43
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// commitNow attaches the framework fragment synchronously, so its webview exists before
		// the lookup below.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new ContactUsFragment()).commitNow();
		WebView web = host.findViewById(R.id.webview);
		// The article arrives asynchronously and is shown through loadDataWithBaseURL, so the test
		// polls until that call has happened.
		waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("联系我们"));

		// MyFragment shows the title it is given
		FragmentActivity fa = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MyFragment my = new MyFragment();
		Bundle args = new Bundle();
		// MyFragment takes its title from the argument stored under the key "MyFragment".
		args.putString("MyFragment", "我的");
		my.setArguments(args);
		fa.getSupportFragmentManager().beginTransaction().add(android.R.id.content, my).commitNow();
		assertEquals("我的", ((TextView) fa.findViewById(R.id.tv_title)).getText().toString());

		// LeftFragment2: its rows open their screens; the VIP row shows only for a VIP
		fa.getSharedPreferences("user", 0).edit().putString("nickname", "月牙").putString("shoppingcar_num", "2").commit();
		// The preferences written through fa land in the app-wide "user" file, so LeftFragment2 in
		// the new host fa2 reads the nickname and cart count when created; with no rank_name yet,
		// the VIP row tableRow3 is gone.
		FragmentActivity fa2 = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fa2.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LeftFragment2()).commitNow();
		assertEquals("月牙", ((TextView) fa2.findViewById(R.id.uname)).getText().toString());
		assertEquals("2", ((TextView) fa2.findViewById(R.id.shoppingcar_num)).getText().toString());
		assertEquals(View.GONE, fa2.findViewById(R.id.tableRow3).getVisibility());
		fa2.findViewById(R.id.tableRow7).performClick();
		assertEquals(CustomerFragment.class.getName(), started(fa2).getComponent().getClassName());
		fa2.findViewById(R.id.tableRow9).performClick();
		Intent cart = started(fa2);
		assertEquals(ShopingCar.class.getName(), cart.getComponent().getClassName());
		assertEquals("gwc", cart.getStringExtra("gw"));
		fa2.findViewById(R.id.tableRow5).performClick();
		assertEquals("敬请期待下个版本的更新", lastToast());
		// A fresh host fa3 is built after rank_name becomes "VIP会员", so a new LeftFragment2 reads
		// it and shows tableRow3; fa2 is not checked again.
		fa.getSharedPreferences("user", 0).edit().putString("rank_name", "VIP会员").commit();
		FragmentActivity fa3 = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fa3.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LeftFragment2()).commitNow();
		assertEquals(View.VISIBLE, fa3.findViewById(R.id.tableRow3).getVisibility());

		// HotGoodsView draws its background and, with no goods bitmaps, the default picture at (40,35)
		String hotback = "drawable/hotback at (-5,0)";
		// Built from an attribute set it gets no goods bitmaps; the shadow canvas lists every draw
		// call, and the tail must be the background then default_hot at (40,35).
		String empty = shadowOf(draw(new HotGoodsView(host, Robolectric.buildAttributeSet().build()))).getDescription();
		assertTrue(empty, empty.endsWith(hotback + "\nBitmap for resource:com.evretix.shop:drawable/default_hot at (40,35)"));
		Bitmap hot = BitmapFactory.decodeResource(host.getResources(), R.drawable.default_hot);
		// Given three bitmaps, the description ends on the background, with no default picture
		// drawn after it.
		String three = shadowOf(draw(new HotGoodsView(host, Arrays.asList(hot, hot, hot)))).getDescription();
		assertTrue(three, three.endsWith(hotback));
		// MaskFilterView covers the whole screen with a translucent grey, twice
		Canvas mask = draw(new MaskFilterView(host));
		// Two rectangles are painted; the second reaches the display height in pixels, in
		// 0xAAAAAAAA, a grey with alpha 0xAA.
		assertEquals(2, shadowOf(mask).getRectPaintHistoryCount());
		assertEquals(host.getResources().getDisplayMetrics().heightPixels, shadowOf(mask).getDrawnRect(1).rect.bottom, 0);
		assertEquals(0xAAAAAAAA, shadowOf(mask).getDrawnRect(1).paint.getColor());

		// PrivateListingAdapter: cart rows in SlideViews, images looked up by the URL they are tagged with
		List<ShopingCarList> rows = JSON.parseArray("[{goods_name:'西湖鲜牛奶',market_price:'15.00',goods_price:'12.00',goods_number:'2',"
				+ "goods_img:'images/goods/1.png'},{goods_name:'棉麻衬衫',market_price:'199.00',goods_price:'159.00',goods_number:'1',"
				+ "goods_img:'images/goods/2.png'}]", ShopingCarList.class);
		Activity cartHost = Robolectric.buildActivity(Activity.class).setup().get();
		ListView lv = new ListView(cartHost);
		cartHost.setContentView(lv);
		PrivateListingAdapter pla = new PrivateListingAdapter(cartHost, rows, lv);
		lv.setAdapter(pla);
		waitUntil(() -> lv.getChildCount() == 2);
		String row = texts(lv.getChildAt(1));
		assertTrue(row, row.contains("棉麻衬衫") && row.contains("199.00") && row.contains("159.00") && row.contains("删除"));
		ImageView img = lv.getChildAt(0).findViewById(R.id.image_tu);
		waitUntil(() -> img.getDrawable() instanceof BitmapDrawable);
		Bitmap loaded = ((BitmapDrawable) img.getDrawable()).getBitmap();
		img.setImageDrawable(null);
		// After the drawable is cleared, onScroll over rows 0 to 1 of 2 sets the picture again
		// from the loader's cache, giving back the same bitmap without a wait.
		pla.onScroll(lv, 0, 2, 2);
		assertEquals(loaded, ((BitmapDrawable) img.getDrawable()).getBitmap());
		// sliding one row open closes the row open before
		SlideView first = (SlideView) lv.getChildAt(0), second = (SlideView) lv.getChildAt(1);
		// slide drags left across the row, so a positive scrollX means the row has moved open;
		// sliding the second row must scroll the first back to 0.
		slide(first);
		assertTrue(first.getScrollX() > 0);
		slide(second);
		assertEquals(0, first.getScrollX());
		assertTrue(second.getScrollX() > 0);
		// a row bound again before its picture arrives keeps the picture of the goods it shows now
		String shirt = Constant.ServerURL + "images/goods/2.png";
		waitUntil(() -> new ImageDownLoader(cartHost).getBitmapCache(shirt) != null);
		// Row 0 now points to an uncached URL, so its download is still pending when its view is
		// rebound.
		rows.get(0).setGoods_img("images/goods/1.png?late"); // not loaded yet
		View recycled = pla.getView(0, null, lv);
		// Rebinding row 0's view to row 1 copies how a ListView recycles rows; the late picture
		// for row 0 must not land on it.
		pla.getView(1, recycled, lv);
		java.lang.reflect.Field loader = PrivateListingAdapter.class.getDeclaredField("imageloader");
		loader.setAccessible(true);
		// imageloader is private and read by reflection; an empty task collection means every
		// pending download has finished.
		waitUntil(((ImageDownLoader) loader.get(pla)).getTaskCollection()::isEmpty);
		ImageView shown = recycled.findViewById(R.id.image_tu);
		// Identity with the cached shirt bitmap shows the recycled view kept row 1's picture.
		assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap() == new ImageDownLoader(cartHost).getBitmapCache(shirt));

		// popup_spinnerAdapter: consignee beside the full address, "null" where a key is missing
		List<Map<String, String>> addrs = new ArrayList<Map<String, String>>();
		Map<String, String> a = new HashMap<String, String>();
		a.put("consignee", "张三");
		a.put("default_add", "浙江省杭州市西湖区文三路1号");
		addrs.add(a);
		// The empty second map yields "null" in both text views.
		addrs.add(new HashMap<String, String>());
		popup_spinnerAdapter psa = new popup_spinnerAdapter(host, addrs);
		assertEquals("张三 | 浙江省杭州市西湖区文三路1号 | ", texts(psa.getView(0, null, lv)));
		assertEquals("null | null | ", texts(psa.getView(1, null, lv)));
	}

	private static Canvas draw(View v) {
		// Measuring and laying out at exactly 300 by 300 before drawing fixes the coordinates the
		// drawing checks compare against.
		v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 300, 300);
		Canvas c = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		v.draw(c);
		return c;
	}

	private static void slide(View v) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		// One gesture shares down time t: down at x 250, moves to 150 and 50 at mid-height, up at
		// 50 after 30 ms, a 200-pixel leftward drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, y, 0));
	}
}
