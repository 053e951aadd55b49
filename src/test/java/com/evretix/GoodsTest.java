/*
 * Drives the goods screens under Robolectric against the shop server. Each test either signs in
 * and clicks through from the main screen or builds the detail activity straight from a starter's
 * intent, then checks toasts, view text, started intents, the local history database or a server
 * reply. The static helpers do the shared plumbing. open waits until the goods name shows, started
 * pops the next started activity and checks its class, and extras joins string extras with "|" so
 * one assertEquals covers several values. history reads the app's database, and server sends a
 * request with the sid and uid kept in the "user" preferences.
 */
package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evretix.Activity.Browsing_History;
import com.evretix.Activity.Collect_History;
import com.evretix.Activity.DetailActivity;
import com.evretix.Activity.GoodsDetailActivity;
import com.evretix.Activity.QrCodeActivity;
import com.evretix.Activity.SearchActivity;
import com.evretix.Activity.TGsearchToaddActivity;
import com.evretix.Activity.WebViewActivity;
import com.evretix.Activity.groupshopaddActivity;
import com.evretix.Vip.MakerOrderActivity;
import com.evretix.db.DatabaseHelper;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search, goods detail (the hub other areas start), QR code, description, favourites, history. */
public class GoodsTest extends ShopTestCase {

	@Test
	public void searchFindsGoodsAndOpensItsDetail() {
		Activity main = signIn("yueya", "123456");
		main.findViewById(R.id.tv_Right_one).performClick();
		SearchActivity s = next(main, SearchActivity.class);
		EditText frame = (EditText) s.findViewById(R.id.searchframe);
		ListView list = (ListView) s.findViewById(R.id.list_item);
		// A query with no match runs first and must leave the list empty with the not-found toast
		// before the real query is tried.
		frame.setText("没有这种东西");
		s.findViewById(R.id.search).performClick();
		waitUntil(() -> "没有找到相关商品".equals(lastToast()));
		assertEquals(0, list.getCount());

		frame.setText("牛奶");
		s.findViewById(R.id.search).performClick();
		// The reply arrives later, so the test polls the list text; the price must show with the
		// currency sign and two decimals.
		waitUntil(() -> texts(list).contains("西湖鲜牛奶"));
		assertTrue(texts(list).contains("￥12.00"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		DetailActivity d = next(s, DetailActivity.class);
		waitUntil(() -> "西湖鲜牛奶".equals(text(d, R.id.goodsname)));
	}

	@Test
	public void detailShowsGoodsAndHistoryListsIt() {
		Activity main = signIn("yueya", "123456");
		// Goods 2 is opened twice, once with is_custom and once without, and the test expects that
		// the second visit does not add a second history row.
		DetailActivity d = open(new Intent().putExtra("id", "2").putExtra("is_custom", "0"));
		assertEquals("有机红富士苹果", text(d, R.id.goodsname));
		assertEquals("￥25.00", text(d, R.id.normal_price));
		// The image must be loaded before the next visit because history stores the picture bytes,
		// checked non-empty below.
		waitUntil(() -> ((ImageView) d.findViewById(R.id.imageView2)).getDrawable() != null);
		DetailActivity again = open(new Intent().putExtra("id", "2"));
		waitUntil(() -> ((ImageView) again.findViewById(R.id.imageView2)).getDrawable() != null);
		assertEquals(1, history().size());
		// History keeps the bare price "25.00", while the detail view shows "￥25.00".
		assertEquals("25.00", history().get(0).get("goods_price"));
		assertTrue(((byte[]) history().get(0).get("goods_img")).length > 0);

		main.findViewById(R.id.tv_browseRecord).performClick();
		Browsing_History h = next(main, Browsing_History.class);
		View grid = h.findViewById(R.id.history_gridview);
		// Grid cells render as "name | ¥ price", with spaces around both separators.
		waitUntil(() -> texts(grid).contains("有机红富士苹果 | ¥ 25.00"));
		// find returns the inner TextView; the loop climbs its parents to the first view tagged
		// with an Integer, the cell whose click must start the detail for id "2".
		View cell = find(grid, "有机红富士苹果");
		while (!(cell.getTag() instanceof Integer)) cell = (View) cell.getParent();
		cell.performClick();
		assertEquals("2", shadowOf(h).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void unknownGoodsIdToastsAndLeavesButtonsInert() {
		// Built directly rather than through open, because open waits for a non-empty goods name
		// that an empty id never produces.
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("id", "")).setup().get();
		waitUntil(() -> "商品不存在".equals(lastToast()));
		d.findViewById(R.id.imageView4).performClick();
		d.findViewById(R.id.addto_groupshop).performClick();
		// Neither the buy button nor the group-buy button may start a screen once the goods is
		// missing.
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void qrPageShowsBothCodesAndSavesOne() {
		DetailActivity d = open(new Intent().putExtra("id", "1"));
		d.findViewById(R.id.imageView3).performClick();
		QrCodeActivity q = next(d, QrCodeActivity.class);
		ImageView qr = (ImageView) q.findViewById(R.id.qrc_image), bar = (ImageView) q.findViewById(R.id.bar_image);
		waitUntil(() -> qr.getDrawable() != null && bar.getDrawable() != null);
		// The long press opens a dialog, and its negative button is the one that saves the
		// picture.
		qr.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> "保存图片成功".equals(lastToast()));
		// The saved QR image for goods 1 must exist in external storage with a non-zero length.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "qrc1.png").length() > 0);
	}

	@Test
	public void descriptionPageLoadsGoodsText() {
		DetailActivity d = open(new Intent().putExtra("id", "1"));
		d.findViewById(R.id.product_moredescription).performClick();
		WebViewActivity w = next(d, WebViewActivity.class);
		assertEquals("西湖鲜牛奶", text(w, R.id.title));
		// The description is loaded as data into the WebView, so the check reads the last
		// loadDataWithBaseURL payload.
		assertTrue(shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("鲜牛奶"));
	}

	@Test
	public void favouriteAddListDelete() throws Exception {
		// Opened before this test signs in, so collecting must answer with the login prompt
		// instead of saving.
		DetailActivity guest = open(new Intent().putExtra("id", "2"));
		guest.findViewById(R.id.collect).performClick();
		waitUntil(() -> "请先登录".equals(lastToast()));

		Activity main = signIn("yueya", "123456");
		DetailActivity d = open(new Intent().putExtra("id", "2"));
		d.findViewById(R.id.collect).performClick();
		waitUntil(() -> "收藏成功".equals(lastToast()));

		main.findViewById(R.id.tv_myCollection).performClick();
		Collect_History c = next(main, Collect_History.class);
		View grid = c.findViewById(R.id.history_gridview);
		waitUntil(() -> texts(grid).contains("有机红富士苹果"));
		// As in the history test, the loop climbs from the name's TextView to the first ancestor
		// holding a delete button.
		View cell = find(grid, "有机红富士苹果");
		while (cell.findViewById(R.id.delete) == null) cell = (View) cell.getParent();
		cell.findViewById(R.id.delete).performClick();
		waitUntil(() -> "删除收藏成功~".equals(lastToast()));
		// The server's favourites list is queried directly to prove the delete reached it, not
		// only the screen.
		assertFalse(server("action", "user/collect", "operation", "list").contains("有机红富士苹果"));
	}

	@Test
	public void detailStartsBuyNowSubscriptionGroupBuyAndCustomOrder() {
		// FashionFragment's subscription category sends dg
		DetailActivity d = open(new Intent().putExtra("id", "1").putExtra("dg", "dg"));
		d.findViewById(R.id.imageView5).performClick();
		// The buy-now icon starts GoodsDetailActivity with MODE "SKU", litcass "qk" and the goods
		// id.
		assertEquals("SKU|qk|1", extras(started(d, GoodsDetailActivity.class), "MODE", "litcass", "id"));
		// With the dg extra present, the subscription button is visible and starts the same screen
		// in DG mode.
		assertTrue(d.findViewById(R.id.dg_btn).isShown());
		d.findViewById(R.id.dg_btn).performClick();
		assertEquals("DG|1", extras(started(d, GoodsDetailActivity.class), "MODE", "id"));
		d.findViewById(R.id.addto_groupshop).performClick();
		// Without group extras, group buying goes to the group search screen with the goods id,
		// name and price.
		assertEquals("1|西湖鲜牛奶|12.00", extras(started(d, TGsearchToaddActivity.class), "goods_id", "goods_name", "goods_price"));

		// GSareaList passes the group and the user's address on
		DetailActivity near = open(new Intent().putExtra("id", "3").putExtra("group_id", "5").putExtra("address", "文三路")
				.putExtra("consignee", "张三").putExtra("mobile", "13800000000").putExtra("address_id", "1"));
		// With a group_id extra, the same button goes straight to joining that group, and the
		// address extras are passed through.
		near.findViewById(R.id.addto_groupshop).performClick();
		assertEquals("3|5|1|张三|13800000000", extras(started(near, groupshopaddActivity.class), "goods_id", "group_id", "address_id",
				"consignee", "mobile"));

		DetailActivity custom = open(new Intent().putExtra("id", "7").putExtra("is_custom", "1"));
		// The plain goods page opened first hides the custom-order button, while goods 7 with
		// is_custom "1" offers it.
		assertFalse(d.findViewById(R.id.vip_maker).isShown());
		custom.findViewById(R.id.vip_maker).performClick();
		Intent maker = started(custom, MakerOrderActivity.class);
		assertEquals("goods|7|定制和田玉镯", extras(maker, "action", "goods_id", "goods_name"));
		assertTrue(maker.getStringExtra("url").endsWith("images/goods/7.png"));
	}

	/** Opens the detail page with a starter's intent and waits for the goods to show. */
	static DetailActivity open(Intent intent) {
		// setClass is needed because callers pass intents without a component; setup runs create,
		// start and resume.
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), DetailActivity.class)).setup().get();
		waitUntil(() -> text(d, R.id.goodsname).length() > 0);
		return d;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent started(Activity from, Class<?> cls) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so successive calls
		// check successive starts in order.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static String extras(Intent i, String... keys) {
		StringBuilder sb = new StringBuilder();
		// A missing extra appends as the text "null"; for example MODE "DG" and id "1" give
		// "DG|1".
		for (String k : keys) sb.append(sb.length() > 0 ? "|" : "").append(i.getStringExtra(k));
		return sb.toString();
	}

	/** The first shown TextView under root with this text. */
	static TextView find(View root, String text) {
		// Depth-first search in child order: the node itself is tested first, then each child
		// subtree, and null is returned when nothing matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = find(((ViewGroup) root).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	static List<HashMap<String, Object>> history() {
		// Opens the app database "EvreTix.db" at version 1 and returns CursorQuery's rows as maps
		// keyed by column name.
		return new DatabaseHelper(RuntimeEnvironment.getApplication(), "EvreTix.db", null, 1).CursorQuery();
	}

	/** A request to the shop server with the signed-in user's session. */
	static String server(String... kv) throws Exception {
		// Mode 0 is MODE_PRIVATE; when nobody is signed in, sid and uid fall back to empty
		// strings.
		android.content.SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("session[sid]", p.getString("sid", ""));
		m.put("session[uid]", p.getString("uid", ""));
		// Arguments come in key/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException, and a pair whose key repeats a session key replaces the
		// stored value.
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		// The reply is returned as the raw string lianJie gives back.
		return new HttpUtils(null).lianJie(Constant.API, m, null);
	}
}
