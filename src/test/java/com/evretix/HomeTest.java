package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evretix.Activity.BrandActivity;
import com.evretix.Activity.Browsing_History;
import com.evretix.Activity.Collect_History;
import com.evretix.Activity.DetailActivity;
import com.evretix.Activity.GSareaList;
import com.evretix.Activity.LoginAllActiviy;
import com.evretix.Activity.MainActivity;
import com.evretix.Activity.MyOrderListActivity;
import com.evretix.Activity.MyWallet;
import com.evretix.Activity.SearchActivity;
import com.evretix.Activity.ShopingCar;
import com.evretix.Activity.UserCenterActivity;
import com.evretix.Fragment.CustomerFragment;
import com.evretix.Fragment.NoteFragment;
import com.evretix.Fragment.SettingFragment;
import com.evretix.shop.R;
import com.evretix.util.Constant;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The shop home after sign-in: category tabs, banners, promoted goods, category and brand pages, drawers. */
@Config(qualifiers = "h1000dp")
public class HomeTest extends ShopTestCase {

	/** The seeded user signs in and sees the server's categories as tabs, its banners and its promoted goods. */
	@Test
	public void homeShowsCategoriesBannersAndPromotedGoods() {
		Activity main = home();
		assertEquals("首页 | 定期订购 | 女装 | 男装 | 家居 | 数码 | ", texts(main.findViewById(R.id.publiclisten)));
		ListAdapter ads = banners(main).getAdapter();
		// banners in position_id order: ad 2 (brand 1), ad 1 (brand 2), ad 3 (brand 3)
		for (int i = 0; i < 3; i++)
			assertEquals(String.valueOf(i + 1), ((Map<?, ?>) ads.getItem(i)).get("brand_id"));
		ListView grid = (ListView) main.findViewById(R.id.Staggeredgridview);
		// the promoted goods 1, 3 and 5, group goods tagged
		assertEquals("企业会员:￥10.80 | 个人会员:￥11.40 | 团购 | 企业会员:￥359.10 | 个人会员:￥379.05 | 团购 | 企业会员:￥143.10 | 个人会员:￥151.05 | ",
				texts(grid));

		cell(grid, 1, 1).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getStringExtra("id"));
	}

	/** A category tab lists its goods; pull to refresh and load more reload them; an empty category says so. */
	@Test
	public void categoryTabRefreshesAndLoadsMore() throws Exception {
		FragmentActivity main = home();
		Fragment index = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
		((ViewGroup) main.findViewById(R.id.publiclisten)).getChildAt(2).performClick(); // 女装
		waitUntil(() -> main.findViewById(R.id.Staggeredgridview_frag) != null);
		ListView grid = (ListView) main.findViewById(R.id.Staggeredgridview_frag);
		waitUntil(() -> grid.getAdapter() != null);
		String goods = "团购 | 企业会员:￥359.10 | 个人会员:￥379.05 | 团购 | 企业会员:￥179.10 | 个人会员:￥189.05 | ";
		assertEquals(goods, texts(grid));

		// the category's own pull-to-refresh reloads it; the home page keeps its own
		SwipeRefreshLayout.OnRefreshListener refresh = refreshOf((View) grid.getParent());
		assertSame(index, refreshOf(index.getView().findViewById(R.id.swipe_container)));
		ListAdapter before = grid.getAdapter();
		refresh.onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		waitUntil(() -> grid.getAdapter() != before);
		assertEquals(goods, texts(grid));

		// load more: scrolling comes to rest on the last row
		ListAdapter loaded = grid.getAdapter();
		Fragment fashion = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
		assertEquals(grid.getCount() - 1, grid.getLastVisiblePosition());
		((AbsListView.OnScrollListener) fashion).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		View footer = grid.getChildAt(grid.getChildCount() - 1);
		assertEquals(View.VISIBLE, footer.getVisibility());
		waitUntil(() -> grid.getAdapter() != loaded);
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(goods, texts(grid));
		// the server out of reach: the footer goes, the user is told and the goods stay
		offline(() -> {
			((AbsListView.OnScrollListener) fashion).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitUntil(() -> "网络连接失败".equals(lastToast()));
		});
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(goods, texts(grid));

		// a category without goods
		((ViewGroup) main.findViewById(R.id.publiclisten)).getChildAt(5).performClick(); // 数码
		waitUntil(() -> "没有数据啦~".equals(lastToast()));
	}

	/** A banner opens that brand's goods. */
	@Test
	public void bannerOpensBrandGoods() {
		Activity main = home();
		View first = banners(main).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		banners(main).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, first.getWidth() / 2, 10, 0));
		banners(main).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, first.getWidth() / 2, 10, 0));
		BrandActivity brand = next(main, BrandActivity.class);
		ListView grid = (ListView) brand.findViewById(R.id.Staggeredgridview_frag);
		waitUntil(() -> grid.getAdapter() != null);
		assertEquals("月牙白品牌专场", brand.tv_Title.getText().toString());
		// brand 1: goods 4, 6, 7, 8
		assertEquals("企业会员:￥179.10 | 个人会员:￥189.05 | 企业会员:￥413.10 | 个人会员:￥436.05 | 企业会员:￥2699.10 | 个人会员:￥2849.05 | "
				+ "企业会员:￥1709.10 | 个人会员:￥1804.05 | ", texts(grid));
		cell(grid, 0, 1).performClick();
		Intent detail = shadowOf(brand).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("6", detail.getStringExtra("id"));
	}

	/** The brand grid keeps its place through a reload; its back-to-top button fades out above the third row and in below it. */
	@Test
	@Config(qualifiers = "h320dp")
	public void brandGridKeepsPlaceAndFadesTopButton() {
		BrandActivity brand = Robolectric.buildActivity(BrandActivity.class, new Intent().putExtra("brand_id", "1")).setup().get();
		ListView grid = (ListView) brand.findViewById(R.id.Staggeredgridview_frag);
		waitUntil(() -> grid.getAdapter() != null);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
		grid.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getFirstVisiblePosition());
		ListAdapter loaded = grid.getAdapter();
		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // at rest on the last row: load more
		waitUntil(() -> grid.getAdapter() != loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getFirstVisiblePosition());

		View up = brand.findViewById(R.id.suspend_upbutton);
		scroll.onScroll(grid, 3, 2, 5);
		scroll.onScroll(grid, 2, 2, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0f, up.getAlpha(), 0f);
		scroll.onScroll(grid, 3, 2, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1f, up.getAlpha(), 0f);
	}

	/** The menu button toggles the left drawer (user's name, cart count); both drawers' entries and the title buttons open their screens. */
	@Test
	public void drawersShowUserAndOpenTheirScreens() {
		ActivityController<MainActivity> c = signedIn();
		MainActivity main = c.get();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ImageButton menu = (ImageButton) main.findViewById(R.id.tv_Left);
		menu.performClick();
		assertEquals(R.drawable.back, shadowOf(menu.getDrawable()).getCreatedFromResId());
		drawer.openDrawer(GravityCompat.START, false); // the slide has ended
		View left = main.getSupportFragmentManager().findFragmentById(R.id.ft_left).getView();
		assertEquals("yueya", text(left, R.id.uname));
		assertEquals("0", text(left, R.id.shoppingcar_num)); // not counted yet

		// the cart (its own screen) counts the user's goods; back on the home the menu shows the count
		left.findViewById(R.id.ll_ShoppinCart).performClick();
		ShopingCar cart = next(main, ShopingCar.class);
		waitUntil(() -> main.getSharedPreferences("user", Context.MODE_PRIVATE).contains("shoppingcar_num"));
		cart.finish();
		c.pause().resume();
		assertEquals("1", text(left, R.id.shoppingcar_num)); // the seeded cart's one row

		menu.performClick(); // closes the open drawer
		assertEquals(R.drawable.menu, shadowOf(menu.getDrawable()).getCreatedFromResId());

		int[] leftIds = { R.id.tableRow1, R.id.tv_push, R.id.tv_Wallet, R.id.tv_Customerservice, R.id.tv_Seting };
		Class<?>[] leftTo = { UserCenterActivity.class, NoteFragment.class, MyWallet.class, CustomerFragment.class, SettingFragment.class };
		for (int i = 0; i < leftIds.length; i++)
			assertOpens(main, left.findViewById(leftIds[i]), leftTo[i], null);
		left.findViewById(R.id.tv_vip).performClick();
		assertEquals("您当前不是VIP用户!!!", lastToast());
		left.findViewById(R.id.tv_Shoppingmap).performClick();
		assertEquals("敬请期待下个版本的更新", lastToast());

		drawer.openDrawer(GravityCompat.END, false); // swiped in from the right edge
		View right = main.getSupportFragmentManager().findFragmentById(R.id.ft_right).getView();
		assertEquals("我的团购 | 附近团购 | 我的订单 | 浏览记录 | 我的收藏 | 个人中心 | ", texts(right));
		int[] rightIds = { R.id.tv_groupBuy, R.id.tv_nearBuy, R.id.tv_myOrder, R.id.tv_browseRecord, R.id.tv_myCollection, R.id.tv_myInformation };
		Class<?>[] rightTo = { ShopingCar.class, GSareaList.class, MyOrderListActivity.class, Browsing_History.class, Collect_History.class, UserCenterActivity.class };
		String[] gw = { "tg", "fj", "dd", "jl", "sc", "grzx" };
		for (int i = 0; i < rightIds.length; i++)
			assertOpens(main, right.findViewById(rightIds[i]), rightTo[i], gw[i]);

		assertOpens(main, main.findViewById(R.id.tv_Right_one), SearchActivity.class, null);
		assertOpens(main, main.findViewById(R.id.tv_Right_tow), ShopingCar.class, "gwc");

		main.onBackPressed(); // a second press within 2 s ends the process
		assertEquals("再次返回退出", lastToast());
		assertFalse(main.isFinishing());
	}

	/** When home/cate fails (the server can't be reached) the home stays blank: no tabs, no home page. */
	@Test
	public void homeStaysBlankWhenCategoriesFail() throws Exception {
		String api = Constant.API;
		URI server = new URI(Constant.ServerURL);
		ServerSocket dead = new ServerSocket(0, 1, InetAddress.getByName(server.getHost()));
		ActivityController<MainActivity> c;
		try {
			dead.setSoTimeout(10000);
			c = signedIn(() -> Constant.API = "http://" + server.getHost() + ":" + dead.getLocalPort() + "/api");
			dead.accept().close(); // home/cate came here and gets no reply
		} finally {
			Constant.API = api;
			dead.close();
		}
		MainActivity main = c.get();
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, main.findViewById(R.id.publiclisten).getVisibility());
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main));
	}

	// ---------------------------------------------------------------- helpers

	/** Signs in through the launcher and waits for the home's tabs, banners and goods. */
	private static MainActivity home() {
		MainActivity main = (MainActivity) signIn("yueya", "123456");
		waitUntil(() -> main.findViewById(R.id.publiclisten).isShown() && main.findViewById(R.id.brand_adv) != null
				&& banners(main).getChildCount() == 3 && ((ListView) main.findViewById(R.id.Staggeredgridview)).getAdapter() != null);
		return main;
	}

	private static ActivityController<MainActivity> signedIn() {
		return signedIn(() -> {
		});
	}

	/** signIn, keeping MainActivity's controller; before is run just before MainActivity starts. */
	private static ActivityController<MainActivity> signedIn(Runnable before) {
		LoginAllActiviy login = Robolectric.buildActivity(LoginAllActiviy.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("yueya");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.submit).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		before.run();
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static com.evretix.View.HorizontalListView banners(Activity main) {
		return (com.evretix.View.HorizontalListView) main.findViewById(R.id.brand_adv);
	}

	/** The cell in the given column of the grid's child row. */
	private static View cell(ListView grid, int child, int column) {
		return ((ViewGroup) grid.getChildAt(child)).getChildAt(column);
	}

	private static SwipeRefreshLayout.OnRefreshListener refreshOf(View swipe) throws Exception {
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		return (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void assertOpens(Activity from, View entry, Class<?> to, String gw) {
		entry.performClick();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), i.getComponent().getClassName());
		assertEquals(gw, i.getStringExtra("gw"));
	}
}
