/*
 * Exercises the group-buy flows against the shop server under Robolectric. These cover finding
 * nearby groups, joining or starting a group with picked attributes, an invoice and an address,
 * the user's group orders with their countdown, sharing, paying and deleting, the discount tier a
 * group reached, and the Baidu map of nearby group addresses. Screens are reached either through
 * the signed-in main screen's right menu or by building an activity from the intent another screen
 * would send (tgIntent, groupDetail). post creates server-side test data with the stored session.
 * started, forResult and waitDialog consume Robolectric's queue of started activities and its
 * latest-dialog record in turn. tap and touch dispatch real down/up events, so touch handling and
 * posted clicks run as on a device.
 */
package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.evretix.Activity.AddressActivity;
import com.evretix.Activity.DetailActivity;
import com.evretix.Activity.GSareaList;
import com.evretix.Activity.GoodsDetailActivity;
import com.evretix.Activity.GroupOrderActivity;
import com.evretix.Activity.ReceiptActivity;
import com.evretix.Activity.ShopingCar;
import com.evretix.Activity.TG_ruleActivity;
import com.evretix.Activity.TGsearchToaddActivity;
import com.evretix.Activity.groupshopaddActivity;
import com.evretix.Activity.groupshopshareActivity;
import com.evretix.View.TimeTextView;
import com.evretix.alipay.PayMethodActivity;
import com.evretix.map.BaiduMapTool;
import com.evretix.map.OverlayDemo;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Group buys: nearby groups, join, start, my group buys with detail, rules, nearby map. */
public class GroupTest extends ShopTestCase {

	/** Signs in as yueya and opens an entry of the shop's right menu. */
	static <T extends Activity> T rightMenu(int entry, Class<T> cls) {
		Activity main = signIn("yueya", "123456");
		main.findViewById(entry).performClick();
		return next(main, cls);
	}

	/** The intent GSareaAdapter's 去参团 sends for a goods item. */
	static Intent tgIntent(String id, String name, String price) {
		// The picture URL is built as ServerURL + "images/goods/" + id + ".png", the same form the
		// detail test expects for custom orders.
		return new Intent(RuntimeEnvironment.getApplication(), TGsearchToaddActivity.class).putExtra("goods_id", id)
				.putExtra("goods_name", name).putExtra("goods_price", price)
				.putExtra("url", Constant.ServerURL + "images/goods/" + id + ".png");
	}

	/** Posts an action with the signed-in session, as the screens do (test data only). */
	static JSONObject post(String... kv) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		SharedPreferences sp = c.getSharedPreferences("user", 0);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("session[sid]", sp.getString("sid", ""));
		map.put("session[uid]", sp.getString("uid", ""));
		for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
		// Same request shape as the screens use, but the reply is parsed as a JSONObject, so a
		// non-JSON reply throws JSONException; later pairs override the session, which lets a call
		// act as another user.
		return new JSONObject(new HttpUtils(c).lianJie(Constant.API, map, c));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the list to hold n rows and shows its first ones. */
	static ListView rows(Activity a, int id, int n) {
		ListView list = a.findViewById(id);
		// Waits until the adapter holds exactly n items and at least one child is laid out, so
		// callers can use getChildAt(0) without a null.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == n && list.getChildCount() > 0);
		return list;
	}

	static String row(ListView list, int i) {
		// Renders the row through getView with no view to reuse, so rows scrolled off screen can
		// still be read as text.
		return texts(list.getAdapter().getView(i, null, list));
	}

	/** A finger's tap on a row (scrolled into view): down and up through the list, then the press time passes. */
	static void tap(ListView list, int row) {
		// After scrolling and idling the looper, the row's view sits at row minus the first
		// visible position; for example row 1 with position 0 first is child 1.
		list.setSelection(row);
		shadowOf(Looper.getMainLooper()).idle();
		View v = list.getChildAt(row - list.getFirstVisiblePosition());
		// The tap lands at the centre of the row, in the list's coordinates.
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing the clock one second lets the press, tap-timeout and posted click callbacks
		// all run before the test checks the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A finger's tap on a view: down and up, then the click it posts runs. */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// The point (1,1) is in the view's own coordinates, so it always falls inside any view at
		// least 2 px square.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen that from started for a result, runs act on it and hands its result back. */
	static <T extends Activity> Intent forResult(Activity from, Class<T> cls, Consumer<T> act) {
		// The screen may start its target only after a server reply, so the test waits before
		// popping the request from the queue.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent req = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), req.getComponent().getClassName());
		// The target is built from the request itself, so it sees the extras the caller sent; act
		// must make it finish, as asserted next.
		T to = Robolectric.buildActivity(cls, req).setup().get();
		act.accept(to);
		assertTrue(to.isFinishing());
		// Hands the result code and intent back through the caller's onActivityResult, as
		// returning from the screen would.
		shadowOf(from).receiveResult(req, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		return req;
	}

	/** GoodsDetailActivity in tg mode: picks the first option of each attribute, adds two, confirms. */
	static void pickAttributes(GoodsDetailActivity d) {
		ViewGroup view = d.findViewById(R.id.goods_view);
		// Two attribute rows are expected; in each one, child 1 holds the options and child 0 of
		// that is the first option.
		waitUntil(() -> view.getChildCount() == 2);
		for (int i = 0; i < 2; i++)
			((ViewGroup) ((ViewGroup) view.getChildAt(i)).getChildAt(1)).getChildAt(0).performClick();
		// The plus button is pressed twice before confirming, so the quantity changes before the
		// attributes are sent back.
		d.findViewById(R.id.butt2_shop).performClick();
		d.findViewById(R.id.butt2_shop).performClick();
		d.findViewById(R.id.goods_sure).performClick();
	}

	static Intent started(Activity a, Class<?> cls) {
		// Unlike GoodsTest's started, this one waits, because the screens here start their next
		// activity after asynchronous replies.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void nearbyGroupsFilterAndOpenOne() {
		GSareaList gs = rightMenu(R.id.tv_nearBuy, GSareaList.class);
		// Three nearby groups are expected, ordered by distance, with the default address shown
		// above the list.
		ListView list = rows(gs, R.id.list_item, 3);
		assertEquals("姓名:月牙", text(gs, R.id.tg_consignee));
		assertEquals("杭州市西湖区文三路100号", text(gs, R.id.tg_defaultaddress));
		// nearest first: the group 5.8 km away comes last
		assertTrue(row(list, 2).contains("留下街9号"));

		((EditText) gs.findViewById(R.id.searchframe)).setText("围巾");
		// The search narrows the list to the one matching goods.
		gs.findViewById(R.id.search).performClick();
		list = rows(gs, R.id.list_item, 1);
		assertTrue(row(list, 0).contains("羊绒围巾"));
		// A real tap rather than performClick, so the list's own item-click path runs.
		tap(list, 0);
		Intent detail = started(gs, DetailActivity.class);
		// The detail intent carries the goods id and group id (both "4") and the user's default
		// address id, text and consignee.
		assertEquals("4", detail.getStringExtra("id"));
		assertEquals("4", detail.getStringExtra("group_id"));
		assertEquals("1", detail.getStringExtra("address_id"));
		assertEquals("杭州市西湖区文三路100号", detail.getStringExtra("address"));
		assertEquals("月牙", detail.getStringExtra("consignee"));
		// The list screen closes itself once it has opened the detail.
		assertTrue(gs.isFinishing());
	}

	@Test
	public void joinGroupWithAttributesInvoiceAndAddress() {
		GSareaList gs = rightMenu(R.id.tv_nearBuy, GSareaList.class);
		// Row 0's join button opens the groups for that goods; the second group shows a distance
		// of 5.8.
		rows(gs, R.id.list_item, 3).getChildAt(0).findViewById(R.id.gototg).performClick();
		TGsearchToaddActivity tg = next(gs, TGsearchToaddActivity.class);
		ListView groups = rows(tg, R.id.tg_goods_list, 2);
		assertTrue(row(groups, 1).contains("距离您:5.8"));

		tg.findViewById(R.id.tg_rule).performClick();
		TG_ruleActivity rule = next(tg, TG_ruleActivity.class);
		// The rule page's text must include the tier line for 21 items.
		assertTrue(texts(rule.getWindow().getDecorView()).contains("满21件 93折"));
		rule.findViewById(R.id.tv_Left).performClick();
		assertTrue(rule.isFinishing());

		tap(groups, 1); // more than 5 km away: the row keeps the tap
		assertNull(shadowOf(tg).peekNextStartedActivity());
		// Reads the first group's item count from its row text; (?s) lets the pattern span line
		// breaks, and the value is compared after the join below.
		String count = row(groups, 0).replaceAll("(?s).*数量:(\\d+).*", "$1");
		tap(groups, 0);
		groupshopaddActivity add = next(tg, groupshopaddActivity.class);
		assertEquals("浙江省杭州市西湖区文三路100号", text(add, R.id.tg_defaultaddress));
		assertEquals("月牙", text(add, R.id.tg_consignee));

		add.findViewById(R.id.button1_popup).performClick();
		// Submitting before attributes are chosen only shows a toast.
		assertEquals("请查看并选择你的商品属性", lastToast());
		add.findViewById(R.id.tg_edit).performClick();
		forResult(add, GoodsDetailActivity.class, GroupTest::pickAttributes);
		// Each chosen attribute appears as "name:value" followed by a line break, and the total
		// shows one decimal.
		assertEquals("颜色:红色\n尺码:小号\n", text(add, R.id.tg_goodsdsc));
		assertEquals("合计:￥1197.0", text(add, R.id.tg_paid));

		add.findViewById(R.id.fapiao).performClick();
		ReceiptActivity r = next(add, ReceiptActivity.class);
		// The receipt screen's back button just finishes it; the second visit returns a VAT
		// invoice result.
		r.findViewById(R.id.back).performClick();
		assertTrue(r.isFinishing());
		add.findViewById(R.id.fapiao).performClick();
		forResult(add, ReceiptActivity.class, rc -> {
			rc.findViewById(R.id.radio1).performClick();
			rc.findViewById(R.id.increase).performClick();
			((EditText) rc.findViewById(R.id.inv_payee)).setText("月牙工作室");
			rc.findViewById(R.id.sure).performClick();
			assertEquals("增值税发票", shadowOf(rc).getResultIntent().getStringExtra("inv_type"));
		});

		// Sent as touch events, so the second tap arrives before the first request's reply, which
		// is the case the comment beside it guards.
		touch(add.findViewById(R.id.button1_popup));
		touch(add.findViewById(R.id.button1_popup)); // a second tap before the reply joins no second time
		Intent pay = started(add, PayMethodActivity.class);
		assertEquals("tg", pay.getStringExtra("gou"));
		// The payment screen gets the amount with two decimals, unlike the one-decimal total shown
		// on screen.
		assertEquals("1197.00", pay.getStringExtra("order_amount"));
		assertNotNull(pay.getStringExtra("order_id"));
		assertTrue(add.isFinishing());
		// Rebuilt from the first group screen's own intent to reload the groups; the test expects
		// the first group's count raised by 3.
		TGsearchToaddActivity again = Robolectric.buildActivity(TGsearchToaddActivity.class, tg.getIntent()).setup().get();
		assertTrue(row(rows(again, R.id.tg_goods_list, 2), 0).contains("数量:" + (Integer.parseInt(count) + 3)));
	}

	@Test
	public void startGroupWhenNoneIsOpen() {
		signIn("yueya", "123456");
		TGsearchToaddActivity tg = Robolectric.buildActivity(TGsearchToaddActivity.class, tgIntent("5", "棉麻衬衫", "159.00"))
				.setup().get();
		// For goods 5 no group exists, so the start panel becomes visible together with the toast.
		waitUntil(() -> tg.findViewById(R.id.clickstart).getVisibility() == View.VISIBLE);
		assertEquals("该商品暂无团购，您可以发起团购", lastToast());
		tg.findViewById(R.id.Click_start).performClick();
		groupshopshareActivity share = next(tg, groupshopshareActivity.class);
		assertEquals("棉麻衬衫", text(share, R.id.tg_goodsname));

		share.findViewById(R.id.button1_popup).performClick();
		// Submitting without an address only shows a toast.
		assertEquals("请选择收货地址", lastToast());
		share.findViewById(R.id.tg_address).performClick();
		Intent req = started(share, AddressActivity.class);
		// The address picker is opened with tt "dd", and result code 12 delivers the chosen
		// address, which the screen then shows.
		assertEquals("dd", req.getStringExtra("tt"));
		shadowOf(share).receiveResult(req, 12, new Intent().putExtra("addid", "1").putExtra("addname", "杭州市西湖区文三路100号")
				.putExtra("mobile", "13800000001").putExtra("consignee", "月牙"));
		assertEquals("杭州市西湖区文三路100号", text(share, R.id.tg_defaultaddress));
		share.findViewById(R.id.tg_edit).performClick();
		forResult(share, GoodsDetailActivity.class, GroupTest::pickAttributes);
		share.findViewById(R.id.butt4_shop).performClick();
		// Pressing the minus button after picking attributes leaves the quantity field at "1.0".
		assertEquals("1.0", text(share, R.id.edit2_shop));
		touch(share.findViewById(R.id.button1_popup));
		touch(share.findViewById(R.id.button1_popup)); // a second tap before the reply starts no second group
		Intent pay = started(share, PayMethodActivity.class);
		assertEquals("477.00", pay.getStringExtra("order_amount"));

		// the new group is open now, led by the user
		TGsearchToaddActivity again = Robolectric.buildActivity(TGsearchToaddActivity.class, tgIntent("5", "棉麻衬衫", "159.00"))
				.setup().get();
		// Once the start succeeds, reloading the same goods lists exactly one group, led by the
		// signed-in user.
		assertTrue(row(rows(again, R.id.tg_goods_list, 1), 0).contains("团长:月牙"));
	}

	@Test
	public void groupRowsInACommaLocaleAndRecycled() {
		signIn("yueya", "123456");
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a comma as the decimal separator
		try {
			TGsearchToaddActivity tg = Robolectric.buildActivity(TGsearchToaddActivity.class, tgIntent("3", "真丝连衣裙", "399.00"))
					.setup().get();
			ListView groups = rows(tg, R.id.tg_goods_list, 2);
			// Even with a comma locale, the distance text must still read 5.8 with a point.
			assertTrue(row(groups, 1).contains("距离您:5.8"));
			// the first row's view, recycled for the second group, counts down that group's time
			View v = groups.getChildAt(0);
			TextView hours = v.findViewById(R.id.tv_hours);
			// The first group's countdown shows 47 hours; once its view is reused for group 2
			// (getView with v as the view to reuse), it must show 35.
			waitUntil(() -> hours.getText().toString().equals("47"));
			groups.getAdapter().getView(1, v, groups);
			waitUntil(() -> hours.getText().toString().equals("35"));
		} finally {
			// The default locale is restored in finally so later tests are not run in German.
			Locale.setDefault(locale);
		}
		// the server out of reach: the user is told
		offline(() -> {
			// Only setup is needed here, since the error toast comes from the first load.
			Robolectric.buildActivity(TGsearchToaddActivity.class, tgIntent("3", "真丝连衣裙", "399.00")).setup();
			waitUntil(() -> "请求错误，请检查网络连接".equals(lastToast()));
		});
	}

	@Test
	public void myGroupBuysDetailPayDeleteShare() throws Exception {
		ShopingCar sc = rightMenu(R.id.tv_groupBuy, ShopingCar.class);
		// Joins group 1 with 10 items as server test data while the list screen is open, so the
		// list shows one order.
		post("action", "order/groupShop", "operation", "add_new", "group_id", "1", "address_id", "1", "buy_cnt", "10", "gdesc",
				"颜色:红色;尺码:小号;");
		ListView list = rows(sc, R.id.listview, 1);
		View row = list.getChildAt(0);
		assertTrue(texts(row).contains("真丝连衣裙"));
		// The picture opens the goods detail for goods 3, and the first button opens the group
		// order detail.
		row.findViewById(R.id.gsimageview).performClick();
		assertEquals("3", started(sc, DetailActivity.class).getStringExtra("id"));

		row.findViewById(R.id.gsbtn1).performClick();
		GroupOrderActivity detail = next(sc, GroupOrderActivity.class);
		waitUntil(() -> text(detail, R.id.tg_discount).length() > 0);
		assertEquals("团员:月牙", text(detail, R.id.tg_member));
		// The discount shown is the 95折 tier for 15 items, matching the group's total.
		assertEquals("折扣 : 95折", text(detail, R.id.tg_discount)); // 15 items in the group
		waitUntil(() -> text(detail, R.id.tv_hours).equals("47"));
		// the countdown stops at 00:00:00 and starts again; off the screen it stands still, back on it goes on
		TimeTextView clock = detail.findViewById(R.id.timetextview);
		// After setTimes with a small value, the clock runs out and isRun turns false, leaving the
		// zero display.
		clock.setTimes(1000);
		waitUntil(() -> !clock.isRun());
		assertEquals("00 | : | 00 | : | 00 | ", texts(clock));
		clock.setTimes(3000);
		clock.start();
		ViewGroup parent = (ViewGroup) clock.getParent();
		parent.removeView(clock);
		// The wall clock is polled for 1.5 s while the view is detached, and the display must
		// still read zero.
		long later = System.currentTimeMillis() + 1500;
		waitUntil(() -> System.currentTimeMillis() > later);
		assertEquals("00 | : | 00 | : | 00 | ", texts(clock));
		// Re-attaching the view lets the countdown resume and run out.
		parent.addView(clock);
		waitUntil(() -> !clock.isRun());

		// the status badge shares a running group through the chooser
		row.findViewById(R.id.gs_buff).performClick();
		waitUntil(() -> shadowOf(sc).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(sc).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("https://" + Constant.ServerURL.replaceFirst("^\\w+://", "") + "goods?id=3"));

		// unpaid: pay one, then delete both before either reply comes
		sc.findViewById(R.id.gs2).performClick();
		waitUntil(() -> list.getChildCount() == 2 && texts(list.getChildAt(0)).contains("删除订单"));
		list.getChildAt(1).findViewById(R.id.gsbtn2).performClick();
		Intent pay = started(sc, PayMethodActivity.class);
		assertEquals("tg", pay.getStringExtra("gou"));

		// a row bound again before its picture arrives keeps the picture of the order it shows now
		BaseAdapter gs = (BaseAdapter) list.getAdapter();
		String second = ((Map<?, ?>) gs.getItem(1)).get("goods_img").toString();
		// The second row's picture must already be cached before the rebinding, so only the first
		// row's altered URL is still pending.
		waitUntil(() -> new ImageDownLoader(sc).getBitmapCache(second) != null);
		@SuppressWarnings("unchecked")
		Map<String, String> first = (Map<String, String>) gs.getItem(0);
		first.put("goods_img", first.get("goods_img") + "?late"); // not loaded yet
		// Row 0 is bound with its pending picture, then the same view is rebound to row 1 while
		// that download is still running.
		View recycled = gs.getView(0, null, list);
		gs.getView(1, recycled, list);
		// The adapter's private imageloader field is read by reflection so the test can wait until
		// its task collection is empty.
		java.lang.reflect.Field loader = gs.getClass().getDeclaredField("imageloader");
		loader.setAccessible(true);
		waitUntil(((ImageDownLoader) loader.get(gs)).getTaskCollection()::isEmpty);
		ImageView shown = recycled.findViewById(R.id.gsimageview);
		// Identity comparison: the reused view must hold the exact cached bitmap of row 1, not the
		// late one of row 0.
		assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap() == new ImageDownLoader(sc).getBitmapCache(second));

		// Both delete buttons are pressed before any reply; the list must end empty with the
		// success toast.
		list.getChildAt(0).findViewById(R.id.gsbtn1).performClick();
		list.getChildAt(1).findViewById(R.id.gsbtn1).performClick();
		waitUntil(() -> list.getChildCount() == 0);
		assertEquals("删除订单成功", lastToast());
	}

	/** The group detail shows the tier the group's count reached (满7件 97折, 满14件 95折), for members and leaders, running and ended. */
	@Test
	public void groupDetailShowsReachedTier() throws Exception {
		signIn("yueya", "123456");
		// joins lisi's group of 4 with 3 more; starts one of 7
		GroupOrderActivity d = groupDetail(post("action", "order/groupShop", "operation", "add_new", "group_id", "2", "address_id", "1",
				"buy_cnt", "3", "gdesc", ""));
		// 4 items plus 3 makes 7, which reaches the 97折 tier; starting a group of 7 shows the same
		// tier.
		assertEquals("折扣 : 97折", text(d, R.id.tg_discount));
		d = groupDetail(post("action", "order/groupShop", "operation", "start", "goods_id", "1", "address_id", "1", "buy_cnt", "7",
				"limit_days", "1", "gdesc", ""));
		assertEquals("折扣 : 97折", text(d, R.id.tg_discount));

		// zhangsan starts a group of 7 that ends in 4 s, the user joins it with 7 more
		JSONObject s = post("action", "user/signin", "name", "zhangsan", "password", "123456").getJSONObject("data").getJSONObject("session");
		JSONObject leader = post("session[sid]", s.getString("sid"), "session[uid]", s.getString("uid"), "action", "order/groupShop",
				"operation", "start", "goods_id", "5", "address_id", "4", "buy_cnt", "7", "limit_days", "0.00005", "gdesc", "");
		// The new group's id is taken from the first group listed for goods 5.
		String group = post("action", "order/goodsGroupList", "goods_id", "5").getJSONObject("data").getJSONArray("datas")
				.getJSONObject(0).getString("group_buy_id");
		JSONObject member = post("action", "order/groupShop", "operation", "add_new", "group_id", group, "address_id", "1", "buy_cnt", "7",
				"gdesc", "");
		// Sleeping 4.5 s takes the test past the 4.32 s limit, so the group has ended when its
		// detail is opened.
		Thread.sleep(4500);
		d = groupDetail(member);
		assertEquals("团员:月牙", text(d, R.id.tg_member));
		// 7 items plus 7 makes 14, which reaches the 95折 tier; after signing in as the leader, the
		// same tier and the tg_gooddone badge must show.
		assertEquals("折扣 : 95折", text(d, R.id.tg_discount));
		signIn("zhangsan", "123456");
		d = groupDetail(leader);
		assertEquals("折扣 : 95折", text(d, R.id.tg_discount));
		assertEquals(R.drawable.tg_gooddone, shadowOf(d.findViewById(R.id.tg_img).getBackground()).getCreatedFromResId());
	}

	/** Opens the detail of the group order a join or start reply names and waits for its texts. */
	static GroupOrderActivity groupDetail(JSONObject reply) throws Exception {
		// The order id is read from data.goods_list.order_id of the join or start reply.
		String id = reply.getJSONObject("data").getJSONObject("goods_list").getString("order_id");
		GroupOrderActivity d = Robolectric.buildActivity(GroupOrderActivity.class, new Intent().putExtra("order_id", id)).setup().get();
		waitUntil(() -> text(d, R.id.tg_discount).length() > 0);
		return d;
	}

	@Test
	public void mapShowsNearbyGroupAddresses() throws Exception {
		signIn("yueya", "123456");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.265);
		here.setLongitude(120.145);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Robolectric's location manager reports this last known GPS fix to the map screen.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		OverlayDemo map = Robolectric.buildActivity(OverlayDemo.class).setup().get();
		BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		// The map's private overlays field is read by reflection to list the markers' titles.
		java.lang.reflect.Field f = BaiduMap.class.getDeclaredField("overlays");
		f.setAccessible(true);
		List<?> overlays = (List<?>) f.get(baidu);
		List<String> titles = new ArrayList<String>();
		waitUntil(() -> {
			titles.clear();
			for (Object o : overlays) titles.add(((Marker) o).getTitle());
			// Polled until the markers titled "4" and "5" appear; the current-position marker must
			// be there too, and marker "6" must be missing.
			return titles.contains("4") && titles.contains("5");
		});
		assertTrue(titles.toString(), titles.contains("当前位置"));
		assertTrue(titles.toString(), !titles.contains("6")); // the Nanjing group is far away
	}

	/** On the map before the first fix (a zoom out and back in, the points arriving), then back on the map twice: each fix shows the points; an older position marker opens no popup. */
	@Test
	public void mapBeforeFirstFixAndBack() throws Exception {
		signIn("yueya", "123456");
		ActivityController<OverlayDemo> c = Robolectric.buildActivity(OverlayDemo.class).setup();
		BaiduMap baidu = ((MapView) c.get().findViewById(R.id.bmapView)).getMap();
		// Zooming out to 5 and back in to 15 before any fix, then waiting for the "handler" log
		// line under tag addtomap.
		BaiduMapTool.showLocation(baidu, new LatLng(30.265, 120.145), 5);
		BaiduMapTool.showLocation(baidu, new LatLng(30.265, 120.145), 15);
		waitUntil(() -> ShadowLog.getLogsForTag("addtomap").stream().anyMatch(e -> e.msg.equals("handler")));
		java.lang.reflect.Field f = BaiduMap.class.getDeclaredField("overlays"), l = BaiduMap.class.getDeclaredField("markerClickListener");
		f.setAccessible(true);
		l.setAccessible(true);
		List<?> overlays = (List<?>) f.get(baidu);
		List<String> titles = new ArrayList<String>();
		for (double lat : new double[] { 30.265, 30.27 }) {
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(lat);
			here.setLongitude(120.145);
			shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
			// Leaving and returning to the screen, once at each latitude, must add a new
			// current-position marker at that latitude; the last marker with that title is
			// checked.
			c.pause().stop().restart().start().resume();
			waitUntil(() -> {
				titles.clear();
				for (Object o : overlays) titles.add(((Marker) o).getTitle());
				return titles.contains("4") && titles.lastIndexOf("当前位置") >= 0 && ((Marker) overlays.get(titles.lastIndexOf("当前位置"))).getPosition().latitude == lat;
			});
		}
		// Clicking the oldest current-position marker (first index) must be consumed, returning
		// true.
		assertTrue(((BaiduMap.OnMarkerClickListener) l.get(baidu)).onMarkerClick((Marker) overlays.get(titles.indexOf("当前位置"))));
	}

	@Test
	public void noDefaultAddressNothingNearbyAndEmptyList() throws Exception {
		// another address far from every group: nothing nearby
		GSareaList gs = rightMenu(R.id.tv_nearBuy, GSareaList.class);
		rows(gs, R.id.list_item, 3);
		gs.findViewById(R.id.tg_address).performClick();
		Intent req = started(gs, AddressActivity.class);
		assertEquals("gs", req.getStringExtra("tt"));
		// Result code 145 delivers an address far from every group, and the screen then asks
		// whether to query with another address.
		shadowOf(gs).receiveResult(req, 145, new Intent().putExtra("id", "2").putExtra("z_lat", "29.8610").putExtra("z_lng", "121.5490"));
		assertEquals("是否更改其他地址查询", shadowOf(waitDialog()).getMessage().toString());

		// no address left, so no default one
		post("action", "address/delete", "address_id", "1");
		// With both addresses deleted, opening the nearby list with gw "fj" asks the user to add
		// an address, and confirming opens the picker with tt "dd".
		post("action", "address/delete", "address_id", "2");
		GSareaList gs2 = Robolectric.buildActivity(GSareaList.class, new Intent().putExtra("gw", "fj")).setup().get();
		AlertDialog d = waitDialog();
		assertEquals("是否跳转地址管理,新增收货地址", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("dd", started(gs2, AddressActivity.class).getStringExtra("tt"));

		TGsearchToaddActivity tg = Robolectric.buildActivity(TGsearchToaddActivity.class, tgIntent("3", "真丝连衣裙", "399.00"))
				.setup().get();
		d = waitDialog();
		// The group screen asks the same question without an address, opens the picker with tt
		// "gs" and closes itself.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("gs", started(tg, AddressActivity.class).getStringExtra("tt"));
		assertTrue(tg.isFinishing());

		// a user without group buys sees an empty list
		signIn("vipuser", "123456");
		// A user with no group buys still gets an adapter, but with zero items.
		ShopingCar sc = Robolectric.buildActivity(ShopingCar.class, new Intent().putExtra("gw", "tg")).setup().get();
		ListView list = sc.findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Waits for the next dialog a screen shows. */
	static AlertDialog waitDialog() {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Resetting the record makes the next call wait for a new dialog instead of returning this
		// one again.
		ShadowAlertDialog.reset();
		return d;
	}
}
