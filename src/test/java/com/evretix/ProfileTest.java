/*
 * Drives the settings, profile, wallet and withdrawal screens as the same signed-in user, on a
 * server the base class resets before each test. leftMenu() only captures the intent a drawer
 * entry sends, and open() checks its target and builds the screen, so each test starts from a real
 * navigation path. toastAfter() clears the toast record before each click, so repeated attempts on
 * one form each match their own reply. The refusal tests go in order: format checks on the device
 * first, then the server's answer, then an unreachable server through offline().
 */
package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evretix.Activity.MyWallet;
import com.evretix.Activity.UserCenterActivity;
import com.evretix.Activity.WithdrawCashActivity;
import com.evretix.Fragment.EditpassWordFragment;
import com.evretix.Fragment.SettingFragment;
import com.evretix.shop.R;
import com.evretix.util.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings (password, help articles), profile with avatar, wallet and withdrawal. */
public class ProfileTest extends ShopTestCase {

	/** Signs in as yueya, opens the left drawer and clicks one of its entries; returns the intent it sends. */
	private static Intent leftMenu(int entry) {
		// Each call signs in anew, so the main screen comes from its own login.
		Activity main = signIn("yueya", "123456");
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		main.findViewById(entry).performClick();
		// The entry may start the next screen only after a reply, so the intent is awaited and
		// then taken, leaving the queue empty for later checks.
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Fails the test when the drawer entry led to some other screen than the one expected.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void toastAfter(View button, String toast) {
		// Without the reset, a toast with the same text from an earlier click would end the wait
		// before this click's reply arrives.
		ShadowToast.reset();
		button.performClick();
		waitUntil(() -> toast.equals(lastToast()));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void changePasswordThenSignInWithIt() {
		// The settings entry leads to SettingFragment, built here as an activity; textView1_left
		// opens the password form.
		SettingFragment set = open(SettingFragment.class, leftMenu(R.id.tv_Seting));
		set.findViewById(R.id.textView1_left).performClick();
		EditpassWordFragment ed = next(set, EditpassWordFragment.class);
		type(ed, R.id.old_password, "123456");
		type(ed, R.id.new_password1, "abc789");
		type(ed, R.id.new_password2, "abc789");
		toastAfter(ed.findViewById(R.id.sumit), "密码修改成功");
		assertTrue(ed.isFinishing());
		// signIn returns only after MainActivity starts, so signing in with the new password shows
		// that the server stored it.
		signIn("yueya", "abc789"); // reaches MainActivity
	}

	@Test
	public void passwordChangeRefusals() {
		signIn("yueya", "123456");
		// The form is built directly after signing in and uses the stored session, without the
		// drawer.
		EditpassWordFragment ed = Robolectric.buildActivity(EditpassWordFragment.class,
				new Intent(RuntimeEnvironment.getApplication(), EditpassWordFragment.class)).setup().get();
		type(ed, R.id.old_password, "000000");
		type(ed, R.id.new_password1, "abc789");
		type(ed, R.id.new_password2, "abc780");
		// Mismatched new passwords are refused before the old password is checked.
		toastAfter(ed.findViewById(R.id.sumit), "两次密码不同请重新输入...");
		type(ed, R.id.new_password2, "abc789");
		// Once the new passwords match, the wrong old password reaches the server and is refused
		// there.
		toastAfter(ed.findViewById(R.id.sumit), "旧密码错误");
		assertFalse(ed.isFinishing());
		// the server out of reach: the progress bar goes and the user is told
		offline(() -> toastAfter(ed.findViewById(R.id.sumit), "网络连接失败"));
		assertEquals(View.GONE, ed.pb_Loading.getVisibility());
		assertFalse(ed.isFinishing());
	}

	@Test
	public void helpArticleShowsInSettings() {
		SettingFragment set = open(SettingFragment.class, leftMenu(R.id.tv_Seting));
		// textView4_left opens a help article inside the settings screen rather than in a new
		// activity.
		set.findViewById(R.id.textView4_left).performClick();
		// The WebView is part of the wait, since it is looked up only after the article is chosen;
		// the article arrives as data loaded with a base URL, not as a URL.
		waitUntil(() -> set.findViewById(R.id.webview) != null
				&& shadowOf((WebView) set.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf((WebView) set.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("付款后四十八小时内发货"));
		assertEquals("常见问题(FAQ)", set.tv_Title.getText().toString());
		// While the article shows, the menu is hidden and the title names the article.
		assertFalse(set.findViewById(R.id.menu_left).isShown());
		// back (the page's own or the title bar's) leaves the article first, then the screen
		set.findViewById(R.id.back).performClick();
		waitUntil(() -> set.findViewById(R.id.menu_left).isShown());
		assertEquals("设置", set.tv_Title.getText().toString());
		assertFalse(set.isFinishing());
		// The second back, from the title bar, finishes the screen.
		set.ib_Left.performClick();
		assertTrue(set.isFinishing());
	}

	@Test
	public void profileShowUpdateAndAvatar() throws Exception {
		// The avatar is saved to external storage only while it is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserCenterActivity uc = open(UserCenterActivity.class, leftMenu(R.id.tableRow1));
		// Profile fields fill in after the server replies.
		waitUntil(() -> text(uc, R.id.username).equals("yueya"));
		assertEquals("月牙", text(uc, R.id.textname));
		assertTrue(text(uc, R.id.myaddress).startsWith("中国浙江省杭州市"));

		// a bad id card number is refused before anything is sent
		uc.findViewById(R.id.myID).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.dialogtext)).setText("330106199001011230");
		// The format check refuses the number with a toast, and the shown id card field stays
		// empty.
		toastAfter(d.getButton(AlertDialog.BUTTON_POSITIVE), "身份证格式不对");
		assertEquals("", text(uc, R.id.idtext));

		uc.findViewById(R.id.myname0).performClick();
		d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.dialogtext)).setText("小月");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> text(uc, R.id.textname).equals("小月"));

		// avatar from the camera: the camera writes its photo to EXTRA_OUTPUT, the crop app returns a bitmap
		String before = uc.getSharedPreferences("user", Context.MODE_PRIVATE).getString("icon", "");
		uc.findViewById(R.id.personicon).performClick();
		// Item 1 of the avatar dialog takes a photo with the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(uc).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		// The test plays the camera and writes a JPEG to the path the screen asked for.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A camera result with no data intent makes the screen start the crop action on the saved
		// photo.
		shadowOf(uc).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(uc).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		ShadowToast.reset();
		// The crop result carries the bitmap under data; the screen saves it as evretix/icon.jpeg
		// and uploads it.
		shadowOf(uc).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitUntil(() -> "上传图片成功".equals(lastToast()));
		String icon = uc.getSharedPreferences("user", Context.MODE_PRIVATE).getString("icon", "");
		assertNotEquals(before, icon);
		assertTrue(icon, icon.startsWith(Constant.ServerURL + "images/upload/"));
		// The bytes saved on the device must equal the bytes the server serves at the new icon
		// URL.
		byte[] sent = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "evretix/icon.jpeg").toPath());
		try (InputStream in = new URL(icon).openStream()) {
			assertTrue(Arrays.equals(sent, in.readAllBytes()));
		}
		// with no storage mounted the cropped photo is only shown: nothing is saved or sent
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The same crop result arrives again with storage unmounted, and the screen keeps running.
		shadowOf(uc).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertFalse(uc.isFinishing());
	}

	@Test
	public void walletBalanceFallsAfterWithdrawal() {
		// The controller is kept so the wallet can be paused and resumed later.
		ActivityController<MyWallet> c = Robolectric.buildActivity(MyWallet.class, leftMenu(R.id.tv_Wallet)).setup();
		MyWallet w = c.get();
		waitUntil(() -> text(w, R.id.wallet_money).equals("￥520.00"));
		w.findViewById(R.id.tixian).performClick();
		WithdrawCashActivity wc = next(w, WithdrawCashActivity.class);
		fillWithdrawal(wc, "20");
		// The toast names the last four digits of the card number typed in fillWithdrawal().
		toastAfter(wc.findViewById(R.id.submit), "提现申请成功，￥20.00 将转入尾号0006的银行卡");
		assertTrue(wc.isFinishing());
		// Resuming the wallet reloads the balance: 520.00 − 20.00 = 500.00.
		c.pause().resume();
		waitUntil(() -> text(w, R.id.wallet_money).equals("￥500.00"));
	}

	@Test
	public void withdrawalRefusals() {
		signIn("yueya", "123456");
		// The form is built directly with a cashamount extra equal to the seeded balance.
		WithdrawCashActivity wc = Robolectric.buildActivity(WithdrawCashActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WithdrawCashActivity.class).putExtra("cashamount", "520.00")).setup().get();
		fillWithdrawal(wc, "600");
		type(wc, R.id.bankcardid, "6222020200000000007");
		// A card number that differs only in its last digit is refused by the format check.
		toastAfter(wc.findViewById(R.id.submit), "银行卡号格式不对喔...");
		type(wc, R.id.bankcardid, "6222020200000000006");
		type(wc, R.id.phone, "1380013800");
		// Ten digits are refused, while the eleven-digit number below passes.
		toastAfter(wc.findViewById(R.id.submit), "号码格式不对...");
		type(wc, R.id.phone, "13800138000");
		type(wc, R.id.cashamount, "");
		// An empty amount is refused before anything is sent.
		toastAfter(wc.findViewById(R.id.submit), "提现金额格式不对喔...");
		// more than the balance: the server refuses, the form stays open with its reason and the balance stays
		type(wc, R.id.cashamount, "600");
		toastAfter(wc.findViewById(R.id.submit), "提现金额超过钱包余额");
		assertFalse(wc.isFinishing());
		// A new wallet screen, built without an intent, still shows the full balance.
		MyWallet again = Robolectric.buildActivity(MyWallet.class).setup().get();
		waitUntil(() -> text(again, R.id.wallet_money).equals("￥520.00"));
	}

	private static void fillWithdrawal(Activity wc, String amount) {
		// Fills every field with values the format checks accept, so the amount is the only value
		// the tests vary.
		type(wc, R.id.username, "张月");
		type(wc, R.id.bank, "中国工商银行");
		type(wc, R.id.bankcardid, "6222020200000000006");
		type(wc, R.id.phone, "13800138000");
		type(wc, R.id.cashamount, amount);
	}
}
