/*
 * Tests the buying path from goods attributes through cart, checkout and payment, driving
 * Robolectric screens and querying the shop server directly where the screens don't show the
 * state. post reuses HttpUtils with the session that signIn left in the preferences. cart flattens
 * the server's cart into "goods_id x count" tokens for comparison. The tests expect the seeded
 * account's cart to hold one row of goods 5 at 159, and the quantities and totals below are
 * derived from that.
 */
package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evretix.Activity.AddressActivity;
import com.evretix.Activity.DetailActivity;
import com.evretix.Activity.GoodsDetailActivity;
import com.evretix.Activity.OrderPayment;
import com.evretix.Activity.ShopingCar;
import com.evretix.alipay.PayMethodActivity;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Goods attributes, cart, checkout (OrderPayment), payment (PayMethodActivity). */
public class CartTest extends ShopTestCase {

	/** Posts to the shop server with the signed-in session, as the screens do. */
	static JSONObject post(Activity a, String... kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		// kv is read as key/value pairs, so its length must be even; an odd length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
		// Session fields are put last, so they override any same-named pair in kv; a missing sid
		// or uid is sent as an empty string.
		map.put("session[sid]", a.getSharedPreferences("user", 0).getString("sid", ""));
		map.put("session[uid]", a.getSharedPreferences("user", 0).getString("uid", ""));
		try {
			// Any failure, whether network, a non-200 null body or a reply that isn't JSON,
			// becomes an AssertionError so the test stops at this call.
			return new JSONObject(new HttpUtils(a).lianJie(Constant.API, map, a));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The server's cart rows as "goods_id x buycnt" */
	static String cart(Activity a) {
		String s = "";
		try {
			// The cart comes grouped: each goods_list entry has a productlist, and every row of
			// every group becomes one token.
			JSONArray groups = post(a, "action", "cart", "operation", "list").getJSONObject("data").getJSONArray("goods_list");
			for (int i = 0; i < groups.length(); i++)
				for (int j = 0; j < groups.getJSONObject(i).getJSONArray("productlist").length(); j++) {
					JSONObject r = groups.getJSONObject(i).getJSONArray("productlist").getJSONObject(j);
					// Each token ends with a space: goods 5 bought twice gives "5x2 ", an empty
					// cart gives "", and contains("3x2 ") can't match 3x20.
					s += r.getString("goods_id") + "x" + r.getString("buycnt") + " ";
				}
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
		return s;
	}

	static View row(Activity a, int list, int i) {
		// ListView creates children only for visible rows, so this waits for row i to exist, and i
		// must be on screen.
		waitUntil(() -> ((ListView) a.findViewById(list)).getChildCount() > i);
		return ((ListView) a.findViewById(list)).getChildAt(i);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Opens GoodsDetailActivity as DetailActivity does and clicks the named attribute values. */
	static GoodsDetailActivity goods(String id, String mode, String litcass, String... values) {
		Intent i = new Intent().putExtra("id", id).putExtra("MODE", mode);
		if (litcass != null) i.putExtra("litcass", litcass);
		// setup() runs the full lifecycle; the wait then covers the goods arriving and their
		// attribute views being added.
		GoodsDetailActivity g = Robolectric.buildActivity(GoodsDetailActivity.class, i).setup().get();
		waitUntil(() -> ((ViewGroup) g.findViewById(R.id.goods_view)).getChildCount() > 0);
		for (String v : values) click(g.findViewById(R.id.goods_view), v);
		return g;
	}

	static boolean click(View v, String text) {
		// Depth-first search for a TextView with exactly this text. The first match's performClick
		// result is returned, and a false result lets the search go on to the siblings.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** What AddressActivity (tt=dd) returns for yueya's first address. */
	static void address(OrderPayment op) {
		// Answers the address request without running AddressActivity: result code 12 with the
		// extras that cartCheckoutAddressSubmit shows the real picker returning.
		Intent req = shadowOf(op).getNextStartedActivity();
		shadowOf(op).receiveResult(req, 12, new Intent().putExtra("addid", "1").putExtra("addname", "浙江省杭州市西湖区文三路100号")
				.putExtra("consignee", "月牙").putExtra("mobile", "13800000001"));
	}

	/**
	 * Picking only a colour is refused with a note naming the missing size. After the size is
	 * picked and the plus button tapped once, the screen returns result 12 with the description
	 * and a count of 2. Passing that result back to the detail screen adds 3x2 to the server cart.
	 */
	@Test
	public void chooseAttributesAddToCart() {
		signIn("yueya", "123456");
		DetailActivity d = GoodsTest.open(new Intent().putExtra("id", "3"));
		d.findViewById(R.id.imageView4).performClick();
		Intent sku = shadowOf(d).getNextStartedActivityForResult().intent;
		// GoodsTest.extras is expected to join the named extras with |, giving mode, litcass and
		// id in that order.
		assertEquals("SKU|gwc|3", GoodsTest.extras(sku, "MODE", "litcass", "id"));
		GoodsDetailActivity g = Robolectric.buildActivity(GoodsDetailActivity.class, sku).setup().get();
		waitUntil(() -> ((ViewGroup) g.findViewById(R.id.goods_view)).getChildCount() > 0);
		click(g.findViewById(R.id.goods_view), "红色");
		g.findViewById(R.id.goods_sure).performClick();
		assertEquals("请选择:尺码属性", text(g.getWindow().getDecorView(), R.id.goods_note));
		assertFalse(g.isFinishing());
		click(g.findViewById(R.id.goods_view), "中号");
		g.findViewById(R.id.butt2_shop).performClick();
		g.findViewById(R.id.goods_sure).performClick();
		assertEquals(12, shadowOf(g).getResultCode());
		Intent data = shadowOf(g).getResultIntent();
		assertEquals("颜色:红色;尺码:中号;", data.getStringExtra("gdesc"));
		assertEquals("2", data.getStringExtra("number"));
		assertTrue(g.isFinishing());
		// handed back in again (group buys), the gdesc preselects its Chinese values
		assertEquals(Arrays.asList("红色", "中号"), GoodsDetailActivity.match(data.getStringExtra("gdesc")));
		shadowOf(d).receiveResult(sku, 12, data);
		waitUntil(() -> "已加入购物车".equals(lastToast()));
		// The cart dump is the failure message, so a mismatch shows what the server actually
		// holds.
		assertTrue(cart(d), cart(d).contains("3x2 "));
	}

	/**
	 * One tap of the row's plus raises the count to 2 on screen and on the server. Ticking the row
	 * totals 2 × 159 = 318. Checkout passes gou, rec_id and the goods id to OrderPayment and
	 * closes the cart, and the order screen prints the same 318 with two decimals.
	 */
	@Test
	public void cartQuantitySelectCheckout() {
		Activity main = signIn("yueya", "123456");
		main.findViewById(R.id.tv_Right_tow).performClick();
		ShopingCar car = next(main, ShopingCar.class);
		View r = row(car, R.id.listview, 0);
		assertEquals("棉麻衬衫", text(r, R.id.goods_name));
		r.findViewById(R.id.btn2_shop).performClick();
		assertEquals("2", text(r, R.id.btnt_shop));
		waitUntil(() -> cart(car).equals("5x2 "));
		row(car, R.id.listview, 0).findViewById(R.id.checkBox).performClick();
		assertEquals("总计：￥318.0", text(car.getWindow().getDecorView(), R.id.zongjine));
		car.findViewById(R.id.scar_gm).performClick();
		Intent i = shadowOf(car).peekNextStartedActivity();
		assertEquals("gwc", i.getStringExtra("gou"));
		assertEquals("1", i.getStringExtra("rec_id"));
		assertEquals("5", i.getStringExtra("select_goodsid"));
		assertTrue(car.isFinishing());
		OrderPayment op = next(car, OrderPayment.class);
		View item = row(op, R.id.order_list, 0);
		assertEquals("棉麻衬衫", text(item, R.id.tg_goodsname));
		assertEquals("X2", text(item, R.id.tg_goodnum));
		assertEquals("颜色:黑色\n尺码:大号\n", text(item, R.id.tg_goodsdsc));
		assertEquals("合计:￥318.00", text(op.getWindow().getDecorView(), R.id.tg_paid));
	}

	/**
	 * Checkout with nothing ticked is refused, and the row image opens goods 5. Deleting the only
	 * row empties both the list and the server cart, and checkout then reports an empty cart
	 * instead of closing.
	 */
	@Test
	public void cartNothingTickedDeleteAndEmpty() {
		Activity main = signIn("yueya", "123456");
		main.findViewById(R.id.tv_Right_tow).performClick();
		ShopingCar car = next(main, ShopingCar.class);
		View r = row(car, R.id.listview, 0);
		car.findViewById(R.id.scar_gm).performClick();
		assertEquals("请勾选要付款的商品", lastToast());
		r.findViewById(R.id.shopcar_image).performClick();
		assertEquals("5", shadowOf(car).getNextStartedActivity().getStringExtra("id"));
		r.findViewById(R.id.deleteButton).performClick();
		assertEquals(0, ((ListView) car.findViewById(R.id.listview)).getAdapter().getCount());
		waitUntil(() -> cart(car).isEmpty());
		car.findViewById(R.id.scar_gm).performClick();
		assertEquals("您当前购物车没有商品", lastToast());
		assertFalse(car.isFinishing());
	}

	/**
	 * A result of 888 from editing must reload the cart into a new adapter: still one row, with
	 * the tick cleared and the total back to 0.0 until it is ticked again.
	 */
	@Test
	public void cartReloadsAfterEditing() {
		Activity main = signIn("yueya", "123456");
		main.findViewById(R.id.tv_Right_tow).performClick();
		ShopingCar car = next(main, ShopingCar.class);
		ListView list = car.findViewById(R.id.listview);
		row(car, R.id.listview, 0).findViewById(R.id.checkBox).performClick();
		assertEquals("总计：￥159.0", text(car.getWindow().getDecorView(), R.id.zongjine));
		// back from editing the row (GoodsDetailActivity's result 888): the cart once, nothing ticked, no total
		ListAdapter before = list.getAdapter();
		Fragment f = car.getSupportFragmentManager().findFragmentById(R.id.fragment_shop);
		f.onActivityResult(888, 888, new Intent().putExtra("rec_id", "1"));
		// A new adapter instance is the sign that the reload has finished.
		waitUntil(() -> list.getAdapter() != before);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("总计：￥0.0", text(car.getWindow().getDecorView(), R.id.zongjine));
		row(car, R.id.listview, 0).findViewById(R.id.checkBox).performClick();
		assertEquals("总计：￥159.0", text(car.getWindow().getDecorView(), R.id.zongjine));
	}

	@Test
	public void selectAllBeforeTheCartLoads() {
		// not signed in, the cart never loads: a finger on 全选 does nothing
		ShopingCar car = Robolectric.buildActivity(ShopingCar.class, new Intent().putExtra("gw", "gwc")).setup().get();
		CheckBox all = car.findViewById(R.id.allcheck);
		long t = SystemClock.uptimeMillis();
		// Uses a real down/up pair instead of performClick, which toggles a CheckBox by itself.
		// The up event posts the click to the main looper, so idle() runs it before the check.
		all.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		all.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(all.isChecked());
	}

	/**
	 * Submitting without an address is refused. The address list opens with tt=dd, and its confirm
	 * returns result 12, after which the consignee and the address block show. Submitting then
	 * creates an unpaid order of 159.00, opens payment with gou ol and the order's id, and empties
	 * the server cart.
	 */
	@Test
	public void cartCheckoutAddressSubmit() throws Exception {
		signIn("yueya", "123456");
		// the intent ShopingCarFragment sends (j12 goes the whole way)
		Intent in = new Intent().putExtra("gou", "gwc").putExtra("select_goodsid", "5").putExtra("rec_id", "1");
		OrderPayment op = Robolectric.buildActivity(OrderPayment.class, in).setup().get();
		row(op, R.id.order_list, 0);
		op.findViewById(R.id.button1_popup).performClick();
		assertEquals("请选择收货地址", lastToast());

		op.findViewById(R.id.tg_address).performClick();
		Intent req = shadowOf(op).peekNextStartedActivity();
		assertEquals("dd", req.getStringExtra("tt"));
		AddressActivity addr = next(op, AddressActivity.class);
		row(addr, R.id.addrlist, 0).findViewById(R.id.sure).performClick();
		assertEquals(12, shadowOf(addr).getResultCode());
		shadowOf(op).receiveResult(req, 12, shadowOf(addr).getResultIntent());
		assertEquals("月牙", text(op.getWindow().getDecorView(), R.id.tg_consignee));
		assertTrue(op.findViewById(R.id.add_info).isShown());

		op.findViewById(R.id.button1_popup).performClick();
		waitUntil(() -> shadowOf(op).peekNextStartedActivity() != null);
		Intent pay = shadowOf(op).peekNextStartedActivity();
		assertEquals("ol", pay.getStringExtra("gou"));
		assertEquals("159.00", pay.getStringExtra("order_amount"));
		PayMethodActivity pm = next(op, PayMethodActivity.class);
		assertEquals("￥159.00", text(pm.getWindow().getDecorView(), R.id.order_amount));
		// The newest order is expected first in order/list, so its id must match the one handed to
		// payment.
		JSONObject order = post(op, "action", "order/list").getJSONArray("data").getJSONObject(0);
		assertEquals(pay.getStringExtra("order_id"), order.getString("order_id"));
		assertEquals("0", order.getString("pay_status"));
		assertEquals("", cart(op));
	}

	/**
	 * Buying now with count 2 totals 50.00, which is 25 each. The subscription takes 2 per
	 * delivery for 3 deliveries, giving X6 and 72.00, which is 12 each. The line also prints the
	 * 7-day interval and the chosen first date.
	 */
	@Test
	public void buyNowAndSubscription() {
		signIn("yueya", "123456");
		GoodsDetailActivity g = goods("2", "SKU", "qk", "三斤装");
		g.findViewById(R.id.butt2_shop).performClick();
		g.findViewById(R.id.goods_sure).performClick();
		OrderPayment op = next(g, OrderPayment.class);
		View item = row(op, R.id.order_list, 0);
		assertEquals("有机红富士苹果", text(item, R.id.tg_goodsname));
		assertEquals("X2", text(item, R.id.tg_goodnum));
		assertEquals("合计:￥50.00", text(op.getWindow().getDecorView(), R.id.tg_paid));
		op.findViewById(R.id.tg_address).performClick();
		address(op);
		op.findViewById(R.id.button1_popup).performClick();
		assertEquals("50.00", next(op, PayMethodActivity.class).getIntent().getStringExtra("order_amount"));

		// DG: 2 per delivery, 3 deliveries, first delivery picked
		g = goods("1", "DG", null, "500毫升");
		((EditText) g.findViewById(R.id.goods_every_num)).setText("2");
		((EditText) g.findViewById(R.id.goods_times)).setText("3");
		g.findViewById(R.id.startdate).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 0 is January and the field shows 20300115.
		d.updateDate(2030, 0, 15);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// g is reassigned above, so the lambda needs this effectively final copy.
		GoodsDetailActivity dated = g;
		waitUntil(() -> "20300115".equals(text(dated.getWindow().getDecorView(), R.id.startdate)));
		g.findViewById(R.id.goods_sure).performClick();
		OrderPayment dg = next(g, OrderPayment.class);
		item = row(dg, R.id.order_list, 0);
		assertEquals("X6", text(item, R.id.tg_goodnum));
		assertEquals("规格:500毫升\n", text(item, R.id.tg_goodsdsc));
		assertEquals("合计:￥72.00", text(dg.getWindow().getDecorView(), R.id.tg_paid));
		assertEquals("每次2件,共3次,每7天,首次20300115", text(dg.getWindow().getDecorView(), R.id.tg_num));
		dg.findViewById(R.id.tg_address).performClick();
		address(dg);
		dg.findViewById(R.id.button1_popup).performClick();
		assertEquals("72.00", next(dg, PayMethodActivity.class).getIntent().getStringExtra("order_amount"));
	}

	/**
	 * create() alone leaves the goods unloaded while the times field is typed, and the count still
	 * reaches the total label. Confirming before the attribute is picked is refused. An order
	 * without a first date reaches checkout but can't be submitted.
	 */
	@Test
	public void subscriptionWithoutFirstDate() {
		signIn("yueya", "123456");
		// a count typed before the goods have come, then confirmed before the attribute is chosen
		GoodsDetailActivity g = Robolectric.buildActivity(GoodsDetailActivity.class,
				new Intent().putExtra("id", "1").putExtra("MODE", "DG")).create().get();
		((EditText) g.findViewById(R.id.goods_times)).setText("2");
		waitUntil(() -> "总件数:2".equals(text(g.getWindow().getDecorView(), R.id.dg_num)));
		g.findViewById(R.id.goods_sure).performClick();
		assertEquals("请选择:规格属性", text(g.getWindow().getDecorView(), R.id.goods_note));
		click(g.findViewById(R.id.goods_view), "250毫升");
		g.findViewById(R.id.goods_sure).performClick();
		OrderPayment op = next(g, OrderPayment.class);
		row(op, R.id.order_list, 0);
		assertTrue(text(op.getWindow().getDecorView(), R.id.tg_num).contains("首次未选"));
		op.findViewById(R.id.tg_address).performClick();
		address(op);
		op.findViewById(R.id.button1_popup).performClick();
		assertEquals("请选择首次配送日期", lastToast());
		assertFalse(op.isFinishing());
	}

	/**
	 * With no amount extra, the screen fetches the order detail to show 199.00. The default
	 * payment gateway reports failure and the screen stays open. A gateway answering resultStatus
	 * 9000 makes it report success and close, and it must have sent the order id and the total.
	 */
	@Test
	public void payNotPaidThenPaid() {
		signIn("yueya", "123456");
		// groupshopingAdapter sends no amount: the screen asks order/orderDetail
		Intent in = new Intent().putExtra("order_id", "4").putExtra("gou", "tg");
		PayMethodActivity pm = Robolectric.buildActivity(PayMethodActivity.class, in).setup().get();
		waitUntil(() -> "￥199.00".equals(text(pm.getWindow().getDecorView(), R.id.order_amount)));
		pm.findViewById(R.id.alipay).performClick();
		waitUntil(() -> "支付失败".equals(lastToast()));
		assertFalse(pm.isFinishing());

		PayTask.Gateway unpaid = PayTask.gateway;
		// A one-element array lets the lambda record the payment string, because captured locals
		// must be effectively final.
		String[] sent = new String[1];
		PayTask.gateway = info -> {
			sent[0] = info;
			return "resultStatus={9000};memo={};result={}";
		};
		try {
			pm.findViewById(R.id.alipay).performClick();
			waitUntil(() -> "支付成功".equals(lastToast()));
			assertTrue(pm.isFinishing());
			assertTrue(sent[0], sent[0].contains("out_trade_no=\"4\"") && sent[0].contains("total_fee=\"199.00\""));
		} finally {
			// PayTask.gateway is static, so restoring it in finally keeps the success answer out
			// of later tests.
			PayTask.gateway = unpaid;
		}
	}
}
