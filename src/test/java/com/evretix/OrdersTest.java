/*
 * Drives the order and address screens end to end against the shop server, which the base class
 * resets before each test, and checks both what the screens show and, through ask(), what the
 * server stored. Most tests start from orders() or addresses(). These sign in, go through the
 * right-hand drawer and wait until the list holds its two seeded rows. row() then reaches into
 * those laid-out rows, so it relies on rows() having waited for the child views. The address-form
 * tests hand the form's result back to the list by hand through submitted(), which needs the
 * intent that was peeked before next() consumed it.
 */
package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.evretix.Activity.AddressActivity;
import com.evretix.Activity.AddressAddActivity;
import com.evretix.Activity.MyOrderListActivity;
import com.evretix.Activity.OrderDetailActivity;
import com.evretix.Activity.UserCenterActivity;
import com.evretix.alipay.PayMethodActivity;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** My orders, order detail, addresses with the map, adding and editing an address. */
@Config(qualifiers = "h800dp")
public class OrdersTest extends ShopTestCase {

	/** Signs in as yueya and opens an entry of the right menu. */
	static Activity rightMenu(int entry) {
		// Every test here works as the same seeded user, and signing in goes through the login
		// screen, so each call builds a fresh main screen.
		Activity main = signIn("yueya", "123456");
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
		// The click comes after the drawer has been opened without animation, so no animation
		// frames have to run before the entry is used.
		main.findViewById(entry).performClick();
		return main;
	}

	static MyOrderListActivity orders() {
		// next() waits for the screen the menu entry starts and builds it; the list then loads
		// from the server, so rows() waits for both seeded orders.
		MyOrderListActivity list = next(rightMenu(R.id.tv_myOrder), MyOrderListActivity.class);
		rows(list, R.id.historylistview, 2);
		return list;
	}

	/** Profile → 收货地址, as a user reaches the address list; the device knows where it is. */
	static AddressActivity addresses() {
		// A fixed GPS fix is fed to the location service before the profile opens, so the address
		// map has a current position; the map test counts it as one of its three overlays and
		// measures marker distances from it.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.2741);
		here.setLongitude(120.1551);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(here);
		UserCenterActivity center = next(rightMenu(R.id.tv_myInformation), UserCenterActivity.class);
		center.findViewById(R.id.shippingadd).performClick();
		AddressActivity a = next(center, AddressActivity.class);
		rows(a, R.id.addrlist, 2);
		return a;
	}

	static ListView rows(Activity a, int id, int n) {
		ListView lv = (ListView) a.findViewById(id);
		// Waiting on the child count as well as the adapter count makes sure the row views are
		// laid out, so row() can use getChildAt; with n = 2 the wait ends only when both data
		// items and both row views exist, and a list that never reaches n fails on the base
		// class's timeout.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n && lv.getChildCount() == n);
		return lv;
	}

	static View row(ListView lv, int i, int id) {
		// getChildAt counts from the first visible row, which is row 0 while the whole list fits
		// on screen.
		return lv.getChildAt(i).findViewById(id);
	}

	static void waitToast(String text) {
		// Only the latest toast is compared, so an earlier toast with the same text would end the
		// wait at once.
		waitUntil(() -> text.equals(lastToast()));
	}

	/** Asks the server directly, with the signed-in session, to see what a screen has stored. */
	static JSONObject ask(Activity a, String... kv) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		// kv holds key and value in turn; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
		// The screen's own stored session is attached so the server answers as the signed-in user;
		// with no stored sid or uid an empty string is sent.
		map.put("session[sid]", a.getSharedPreferences("user", 0).getString("sid", ""));
		map.put("session[uid]", a.getSharedPreferences("user", 0).getString("uid", ""));
		// The whole reply body is parsed, so a reply that is not a JSON object throws
		// JSONException.
		return new JSONObject(new HttpUtils(a).lianJie(Constant.API, map, a));
	}

	static String comments(Activity a) throws Exception {
		// Reads comment_number of goods 5, as a string, from the first entry of data; the comment
		// tests expect 9 before and 10 after one accepted comment.
		return ask(a, "action", "goodsInfo/goodsAttribute", "goods_id", "5").getJSONArray("data").getJSONObject(0).getString("comment_number");
	}

	static AlertDialog commentDialog(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title makes sure the latest dialog is the comment dialog and not one shown
		// earlier.
		assertEquals("发表评论", shadowOf(d).getTitle().toString());
		((EditText) d.findViewById(R.id.comment_edit)).setText(text);
		((RatingBar) d.findViewById(R.id.comment_ratingbar)).setRating(4);
		// The rating is always 4, so only the text decides whether the screen accepts the comment.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return d;
	}

	@Test
	public void listOrdersAndDeleteOne() {
		// Row 0 is the unpaid order and row 1 the paid one; texts() joins every shown text with "
		// | ", which is what the expected strings match.
		MyOrderListActivity list = orders();
		ListView lv = rows(list, R.id.historylistview, 2);
		String shown = texts(lv);
		assertTrue(shown, shown.contains("未支付 | 西湖鲜牛奶 | ￥12.00 | X2 | 有机红富士苹果"));
		// The summary counts three items: 2 × ￥12.00 gives ￥24.00 for the first line, so with
		// ￥0.00 freight the second line makes up the other ￥25.00 of ￥49.00.
		assertTrue(shown, shown.contains("共3件商品 合计:￥49.00(含运费￥ 0.00)"));
		assertTrue(shown, shown.contains("支付成功 | 棉麻衬衫 | ￥159.00 | X1"));
		row(lv, 0, R.id.order_delete).performClick();
		waitToast("删除订单成功");
		// After the delete the list reloads from the server and must shrink to one row.
		rows(list, R.id.historylistview, 1);
		assertFalse(texts(lv).contains("西湖鲜牛奶"));
	}

	@Test
	public void commentOnPaidOrder() throws Exception {
		MyOrderListActivity list = orders();
		ListView lv = rows(list, R.id.historylistview, 2);
		// The count is read before commenting, so reaching 10 later shows that exactly one comment
		// was stored.
		assertEquals("9", comments(list));
		row(lv, 1, R.id.pinglun).performClick();
		// Text made only of spaces is refused like empty text: the screen shows its toast, and the
		// count stays put.
		commentDialog("  ");
		waitToast("请写评论");
		row(lv, 1, R.id.pinglun).performClick();
		commentDialog("衬衫很透气");
		// The count is re-read until it reaches 10; checked exceptions from the request are
		// rethrown as AssertionError because a BooleanSupplier cannot throw them.
		waitUntil(() -> {
			try {
				return "10".equals(comments(list));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void openDetailFollowLogisticsCommentAndDelete() throws Exception {
		MyOrderListActivity list = orders();
		ListView lv = rows(list, R.id.historylistview, 2);
		// Clicking row 1 opens the detail of the paid order, which receives its id as the order_id
		// extra.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		OrderDetailActivity d = next(list, OrderDetailActivity.class);
		assertEquals("1", d.getIntent().getStringExtra("order_id"));
		// The detail loads its goods list separately, so its single row is awaited before the
		// decor view's texts are read.
		rows(d, R.id.order_goodslist, 1);
		String shown = texts(d.getWindow().getDecorView());
		assertTrue(shown, shown.contains("订单状态: 支付成功 | 收货人:月牙 | 收货地址:浙江省杭州市西湖区文三路100号"));
		assertTrue(shown, shown.contains("棉麻衬衫 | 商品数量: X1 | 商品单价:￥159.00"));
		assertTrue(shown, shown.contains("￥159.00 | 订单编号:"));

		d.findViewById(R.id.order_wuliu).performClick();
		WebView web = (WebView) d.findViewById(R.id.webview);
		// The logistics page loads into a WebView; the wait ends once any URL has loaded, and then
		// the exact URL is checked.
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(Constant.ServerURL + "logistics?order_id=1", shadowOf(web).getLastLoadedUrl());

		d.findViewById(R.id.order_pinjia).performClick();
		// The detail's comment button opens the same dialog as the list's, and empty text gets the
		// same refusal.
		commentDialog("");
		waitToast("请写评论");
		d.findViewById(R.id.order_pinjia).performClick();
		commentDialog("好");
		waitUntil(() -> {
			try {
				return "10".equals(comments(d));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// Deleting from the detail shows the toast, starts a fresh order list and finishes the
		// detail; the new list holds only the unpaid order.
		d.findViewById(R.id.order_delete).performClick();
		waitToast("删除订单成功");
		MyOrderListActivity again = next(d, MyOrderListActivity.class);
		assertTrue(d.isFinishing());
		assertFalse(texts(rows(again, R.id.historylistview, 1)).contains("棉麻衬衫"));
	}

	@Test
	public void unpaidOrderPayButtonReachesPayMethod() {
		MyOrderListActivity list = orders();
		ListView lv = rows(list, R.id.historylistview, 2);
		// Row 0 is the unpaid order, whose id is 2.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		OrderDetailActivity d = next(list, OrderDetailActivity.class);
		TextView status = (TextView) d.findViewById(R.id.order_status);
		// The status text is filled in only after the server replies, so it is awaited before
		// being compared.
		waitUntil(() -> status.getText().length() > 0);
		assertEquals("订单状态: 未支付", status.getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.order_wuliu).getVisibility());
		// On an unpaid order the comment button leads to payment instead of the comment dialog;
		// the loop checks the detail's started intent first, then clicks the list row's pinglun
		// button and checks the list's.
		d.findViewById(R.id.order_pinjia).performClick();
		for (Activity from : new Activity[] { d, list }) {
			if (from == list) row(lv, 0, R.id.pinglun).performClick();
			// getNextStartedActivity consumes the intent, so each pass reads only what its own
			// screen started.
			Intent pay = shadowOf(from).getNextStartedActivity();
			assertEquals(PayMethodActivity.class.getName(), pay.getComponent().getClassName());
			assertEquals("2", pay.getStringExtra("order_id"));
			assertEquals("49.00", pay.getStringExtra("order_amount"));
			assertEquals("ol", pay.getStringExtra("gou"));
			// Both screens finish once they hand over to payment.
			assertTrue(from.isFinishing());
		}
	}

	@Test
	public void detailButtonsWithoutTheDetail() throws Exception {
		MyOrderListActivity list = orders();
		ListView lv = rows(list, R.id.historylistview, 2);
		// The order is deleted on the server before its row is clicked, so the detail opens for an
		// order that no longer exists.
		ask(list, "action", "order/deleteOrder", "order_id", "2"); // deleted meanwhile elsewhere: no detail comes
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		OrderDetailActivity d = next(list, OrderDetailActivity.class);
		d.findViewById(R.id.order_delete).performClick();
		d.findViewById(R.id.order_pinjia).performClick();
		// With no detail loaded, the delete and comment buttons must not close the screen.
		assertFalse(d.isFinishing());
	}

	@Test
	public void listAddressesSetDefaultDeleteOne() throws Exception {
		AddressActivity a = addresses();
		ListView lv = rows(a, R.id.addrlist, 2);
		String shown = texts(lv);
		assertTrue(shown, shown.contains("月牙 | 13800000001 | 中国浙江省杭州市西湖区文三路100号"));
		assertTrue(shown, shown.contains("中国浙江省宁波市海曙区中山西路8号"));
		// the current position and one marker per address
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		// BaiduMap keeps its overlays, marker click listener and info window in private fields, so
		// the test reads them by reflection.
		java.lang.reflect.Field f = BaiduMap.class.getDeclaredField("overlays");
		f.setAccessible(true);
		waitUntil(() -> {
			try {
				// Three overlays: the current position plus one marker for each of the two
				// addresses.
				return ((List<?>) f.get(map)).size() == 3;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// an address marker shows its distance, also where a comma is the decimal separator
		java.lang.reflect.Field l = BaiduMap.class.getDeclaredField("markerClickListener"),
				w = BaiduMap.class.getDeclaredField("infoWindow"), v = InfoWindow.class.getDeclaredField("view");
		l.setAccessible(true);
		w.setAccessible(true);
		v.setAccessible(true);
		Locale locale = Locale.getDefault();
		// Under the German default locale a locale-aware formatter writes 1,4; the expected text
		// keeps the point. The default is restored in finally so that later tests run under the
		// usual locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			((BaiduMap.OnMarkerClickListener) l.get(map)).onMarkerClick((Marker) ((List<?>) f.get(map)).get(1));
		} finally {
			Locale.setDefault(locale);
		}
		// The info window that the listener put up holds the distance text for the marker at index
		// 1.
		assertEquals("距离:1.4公里 | ", texts((View) v.get(w.get(map))));

		row(lv, 1, R.id.add_default).performClick();
		// The default row's checkbox stops being clickable and the other row's becomes clickable
		// again; waiting on both covers the reload after the server call.
		waitUntil(() -> !row(lv, 1, R.id.add_default).isClickable() && row(lv, 0, R.id.add_default).isClickable());
		assertFalse(((CheckBox) row(lv, 0, R.id.add_default)).isChecked());
		// The server confirms the change: its second address now has default_address "1".
		assertEquals("1", ask(a, "action", "address/list").getJSONArray("data").getJSONObject(1).getString("default_address"));

		row(lv, 0, R.id.add_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除该地址吗?", shadowOf(dialog).getTitle().toString());
		// Item 0 of the confirmation dialog confirms, and the list then reloads with one row.
		shadowOf(dialog).clickOnItem(0);
		rows(a, R.id.addrlist, 1);
		assertFalse(texts(lv).contains("文三路"));

		row(lv, 0, R.id.sure).performClick();
		// Without a tt extra, the sure button returns result code 123 and the full address text
		// under addname.
		assertEquals(123, shadowOf(a).getResultCode());
		assertEquals("中国浙江省宁波市海曙区中山西路8号", shadowOf(a).getResultIntent().getStringExtra("addname"));

		// a group buy (TGsearchToaddActivity) picks an address from a list row
		AddressActivity gs = Robolectric.buildActivity(AddressActivity.class,
				new Intent(a, AddressActivity.class).putExtra("tt", "gs")).setup().get();
		// With tt set to gs, the same button returns code 145 and the address fields one by one;
		// the remaining address has id 2.
		row(rows(gs, R.id.addrlist, 1), 0, R.id.sure).performClick();
		Intent picked = shadowOf(gs).getResultIntent();
		assertEquals(145, shadowOf(gs).getResultCode());
		assertEquals("2", picked.getStringExtra("id"));
		assertEquals("29.8610", picked.getStringExtra("z_lat"));
		assertEquals("月牙", picked.getStringExtra("consignee"));
		assertEquals("13800000001", picked.getStringExtra("mobile"));
		assertEquals("浙江省宁波市海曙区中山西路8号", picked.getStringExtra("defaultaddress"));
	}

	static String picked(Spinner s) {
		Object item = s.getSelectedItem();
		// Items are maps keyed by region_name; the empty string comes back when the spinner has no
		// laid-out rows or no selection, so a level with no regions compares equal to "".
		return s.getChildCount() == 0 || item == null ? "" : ((Map<?, ?>) item).get("region_name").toString();
	}

	/** Picks a row of a region spinner and waits for the next levels to show the given names. */
	static void pick(AddressAddActivity add, int spinner, int position, String city, String district) {
		((Spinner) add.findViewById(spinner)).setSelection(position);
		// Choosing a level reloads the lower levels from the server, so the wait checks both city
		// and district, and a half-finished reload does not pass.
		waitUntil(() -> picked((Spinner) add.findViewById(R.id.city)).equals(city)
				&& picked((Spinner) add.findViewById(R.id.district)).equals(district));
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Hands the form's result back to the address list, as Android does when the form finishes. */
	static void submitted(AddressActivity a, Intent started, AddressAddActivity add) {
		// Clicking R.id.textview saves the form; success is the toast followed by the form
		// finishing.
		add.findViewById(R.id.textview).performClick();
		waitToast("添加成功");
		waitUntil(add::isFinishing);
		// started must be the intent peeked before next() consumed it, because receiveResult
		// matches the result to that request.
		shadowOf(a).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	@Test
	public void addAddressThroughPickers() {
		AddressActivity a = addresses();
		a.findViewById(R.id.add_add).performClick();
		// Peeked rather than taken, so next() can still consume it and submitted() can use it
		// later.
		Intent started = shadowOf(a).peekNextStartedActivity();
		AddressAddActivity add = next(a, AddressAddActivity.class);
		// The form first fills its regions on its own; waiting for that default district keeps its
		// reload from overwriting the test's picks.
		waitUntil(() -> picked((Spinner) add.findViewById(R.id.district)).equals("西湖区"));
		pick(add, R.id.province, 1, "南京市", "玄武区");
		type(add, R.id.address_name, "学校");
		type(add, R.id.consignee, "小月");
		type(add, R.id.email, "xiao@shop.example");
		type(add, R.id.address, "珠江路1号");
		add.findViewById(R.id.best_time).performClick();
		// Item 1 of the best-time dialog sets the field's text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("周末", ((TextView) add.findViewById(R.id.best_time)).getText().toString());

		type(add, R.id.mobile, "13900000009");

		// A city with no districts leaves the district empty, and saving is refused at once with a
		// toast, which is why the assert below needs no wait.
		pick(add, R.id.city, 2, "无锡市", "");
		add.findViewById(R.id.textview).performClick();
		assertEquals("请选择地区", lastToast());

		// This city has a district, but the server cannot place the address, so the form stays
		// open and shows the server's reason.
		pick(add, R.id.city, 1, "苏州市", "姑苏区");
		add.findViewById(R.id.textview).performClick();
		waitToast("抱歉，未能找到地址坐标,请提供更详细的地址");
		assertFalse(add.isFinishing());

		// Back to the first city, where the server can place the address, so saving succeeds.
		pick(add, R.id.city, 0, "南京市", "玄武区");
		submitted(a, started, add);
		// The list reloads after the result and now holds three addresses.
		ListView lv = rows(a, R.id.addrlist, 3);
		assertTrue(texts(lv).contains("小月 | 13900000009 | 中国江苏省南京市玄武区珠江路1号"));

		a.findViewById(R.id.add_add).performClick();
		// At three addresses the add button shows a toast instead of opening the form.
		assertEquals("每人最多维护 3个地址,请删除不必要的其他地址", lastToast());
	}

	@Test
	public void addFormKeepsOpenWhenRegionsFailOnTheNetwork() throws Exception {
		AddressActivity a = addresses();
		a.findViewById(R.id.add_add).performClick();
		// next() runs inside offline(), so the form's region requests hit the closed port.
		offline(() -> {
			Spinner country = (Spinner) next(a, AddressAddActivity.class).findViewById(R.id.country);
			waitUntil(() -> country.getAdapter() != null);
			// The failed request leaves the country spinner with an adapter of zero rows while the
			// form is still there.
			assertEquals(0, country.getAdapter().getCount());
		});
	}

	@Test
	public void editAddress() {
		AddressActivity a = addresses();
		// Row 1, the second seeded address, is opened for editing.
		row(rows(a, R.id.addrlist, 2), 1, R.id.add_edit).performClick();
		Intent started = shadowOf(a).peekNextStartedActivity();
		AddressAddActivity add = next(a, AddressAddActivity.class);
		// The form opens with the stored street already filled in.
		assertEquals("中山西路8号", ((TextView) add.findViewById(R.id.address)).getText().toString());
		// the saved regions are chosen first, then the user moves the address to another province
		waitUntil(() -> picked((Spinner) add.findViewById(R.id.district)).equals("海曙区"));
		assertEquals("宁波市", picked((Spinner) add.findViewById(R.id.city)));
		pick(add, R.id.province, 1, "南京市", "玄武区");
		type(add, R.id.address, "中山路2号");
		type(add, R.id.email, "yueya@shop.example");
		submitted(a, started, add);
		// Editing keeps two addresses; the new row text is awaited because the reload follows the
		// result.
		ListView lv = rows(a, R.id.addrlist, 2);
		waitUntil(() -> texts(lv).contains("中国江苏省南京市玄武区中山路2号"));
		assertFalse(texts(lv).contains("中山西路8号"));
	}
}
