/*
 * Exercises sign-in, password reset and the three registration paths by clicking real views in
 * Robolectric activities. It checks toasts, dialogs, started intents and the "user" preferences
 * the app writes. Answers come from the shop server, so the tests expect it to already hold the
 * seeded account, its phone number, a taken name and the VIP and company codes used here. The
 * registration helpers chain: registrationEntry opens the chooser, and scan turns a text into a
 * camera frame for the QR screen. register then runs requestCode, enterCode, submission and a
 * fresh sign-in. SMSSDK.codeFor gives each test the right code in advance.
 */
package com.evretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.evretix.Activity.CurrentActivity;
import com.evretix.Activity.LoginActivity;
import com.evretix.Activity.LoginAllActiviy;
import com.evretix.Activity.MainActivity;
import com.evretix.Activity.RegisterActivity;
import com.evretix.Qrscan.CaptureActivity;
import com.evretix.shop.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Sign in, forgotten password, registration of persons, VIPs and companies. */
public class AccountTest extends ShopTestCase {

	/**
	 * A successful sign-in lands on MainActivity and leaves name, a non-empty sid and isLogin=true
	 * in the "user" preferences for later screens.
	 */
	@Test
	public void signInStoresSession() {
		assertTrue(signIn("yueya", "123456") instanceof MainActivity);
		SharedPreferences p = prefs();
		assertEquals("yueya", p.getString("name", null));
		assertTrue(p.getString("sid", "").length() > 0);
		assertTrue(p.getBoolean("isLogin", false));
	}

	/**
	 * Checks the order of validation: an empty username is reported first, then an empty password.
	 * Only with both fields filled does the request go out, and the refusal dialog's positive
	 * button clears both fields without closing the screen.
	 */
	@Test
	public void signInRefusesEmptyFieldsAndWrongPassword() {
		LoginAllActiviy login = Robolectric.buildActivity(LoginAllActiviy.class).setup().get();
		login.findViewById(R.id.submit).performClick();
		assertEquals("用户名/手机不能为空喔！", lastToast());
		type(login, R.id.username, "yueya");
		login.findViewById(R.id.submit).performClick();
		assertEquals("密码不能为空喔！", lastToast());
		type(login, R.id.password, "654321");
		login.findViewById(R.id.submit).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请检查您的用户名或密码是否有误！", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 重新输入
		waitUntil(() -> text(login, R.id.username).isEmpty() && text(login, R.id.password).isEmpty());
		assertTrue(!login.isFinishing());
	}

	/**
	 * The progress bar must show while the request is in flight and be hidden after the
	 * network-error toast, so a failed call doesn't leave the screen blocked.
	 */
	@Test
	public void signInWithoutNetworkFreesTheScreen() {
		LoginAllActiviy login = Robolectric.buildActivity(LoginAllActiviy.class).setup().get();
		type(login, R.id.username, "yueya");
		type(login, R.id.password, "123456");
		offline(() -> {
			login.findViewById(R.id.submit).performClick();
			assertEquals(View.VISIBLE, login.findViewById(R.id.pb_Loading).getVisibility());
			waitUntil(() -> "请求错误，请检查网络连接".equals(lastToast()));
		});
		assertEquals(View.GONE, login.findViewById(R.id.pb_Loading).getVisibility());
	}

	/**
	 * Switching to reset mode relabels the submit button, including the trailing space. A phone
	 * number that doesn't match the account is refused, and the matching number closes the screen
	 * after the SMS toast.
	 */
	@Test
	public void forgotPasswordSendsNewPassword() {
		LoginAllActiviy login = Robolectric.buildActivity(LoginAllActiviy.class).setup().get();
		login.findViewById(R.id.forgetpassword).performClick();
		assertEquals("提交 ", text(login, R.id.submit));
		type(login, R.id.verify, "yueya");
		type(login, R.id.phone, "13800000009");
		login.findViewById(R.id.submit).performClick();
		waitUntil(() -> "手机号码与帐号不符合".equals(lastToast()));
		type(login, R.id.phone, "13800000001");
		login.findViewById(R.id.submit).performClick();
		waitUntil(login::isFinishing);
		assertEquals("短信发送成功", lastToast());
	}

	/**
	 * The terms link opens CurrentActivity with the agreement text in its content extra. Backing
	 * out finishes only that screen, so registration continues on the same RegisterActivity.
	 */
	@Test
	public void registerPersonReadTermsThenSignIn() throws Exception {
		LoginActivity entry = registrationEntry();
		entry.findViewById(R.id.person).performClick();
		RegisterActivity reg = next(entry, RegisterActivity.class);
		assertEquals("用户注册", text(reg, R.id.tv_Title));
		reg.findViewById(R.id.register_textView2).performClick();
		CurrentActivity terms = next(reg, CurrentActivity.class);
		assertTrue(terms.getIntent().getStringExtra("content").contains("用户协议"));
		assertEquals("用户协议", text(terms, R.id.title));
		terms.findViewById(R.id.back).performClick();
		assertTrue(terms.isFinishing());

		register(reg, "newbie", "13900001111");
		assertEquals("注册用户", prefs().getString("rank_name", null));
	}

	/**
	 * Walks the register screen's checks in the order they fire: phone format before any code is
	 * sent, a wrong code, the agreement left unticked, and finally a name the server already
	 * holds. The typed name differs from the seeded one only in case and a trailing space, and is
	 * still expected to count as taken.
	 */
	@Test
	public void registerRefusesBadPhoneWrongCodeNoTermsTakenName() throws Exception {
		LoginActivity entry = registrationEntry();
		entry.findViewById(R.id.person).performClick();
		RegisterActivity reg = next(entry, RegisterActivity.class);
		type(reg, R.id.phone, "12345");
		reg.findViewById(R.id.verifyAction).performClick();
		assertEquals("手机号码格式有误,请重新输入", lastToast());

		requestCode(reg, "13900003333");
		// wrong() is built so that its result can never equal the real code.
		enterCode(reg, wrong(SMSSDK.codeFor("13900003333")));
		reg.findViewById(R.id.submit).performClick();
		assertEquals("输入正确的验证码", lastToast());

		enterCode(reg, SMSSDK.codeFor("13900003333"));
		// The verified mark appears only once the right code has been accepted.
		assertTrue(reg.findViewById(R.id.verifypass).isShown());
		type(reg, R.id.username, "YueYa ");
		type(reg, R.id.password, "abc123");
		reg.findViewById(R.id.submit).performClick();
		assertEquals("请同意用户协议", lastToast());

		((CheckBox) reg.findViewById(R.id.agreement)).setChecked(true);
		reg.findViewById(R.id.submit).performClick();
		waitUntil(() -> "注册失败，用户名或手机已存在".equals(lastToast()));
		assertTrue(!reg.isFinishing());
	}

	/**
	 * A VIP QR payload is JSON carrying the code and a form of address; the address appears on the
	 * form, and the new account gets rank level 3.
	 */
	@Test
	public void registerVipFromScannedCode() throws Exception {
		RegisterActivity reg = scan(registrationEntry(), R.id.vip, "{\"code\":\"VIP8888\",\"namecall\":\"王先生\"}");
		assertEquals("vip", reg.getIntent().getStringExtra("action"));
		assertEquals("王先生", text(reg, R.id.textViewname));
		register(reg, "vipnew", "13900002222");
		assertEquals("VIP会员", prefs().getString("rank_name", null));
		assertEquals(3, prefs().getInt("rank_level", 0));
	}

	/**
	 * An unknown company code isn't caught until submission, and it fails with the same message as
	 * a taken name. A known code titles the form for companies and hides the name line, and the
	 * phone number refused earlier can then register.
	 */
	@Test
	public void registerCompanyFromScannedCodeUnknownCodeRefused() throws Exception {
		LoginActivity entry = registrationEntry();
		RegisterActivity reg = scan(entry, R.id.company, "NOPE0000");
		requestCode(reg, "13900004444");
		enterCode(reg, SMSSDK.codeFor("13900004444"));
		type(reg, R.id.username, "acme");
		type(reg, R.id.password, "abc123");
		((CheckBox) reg.findViewById(R.id.agreement)).setChecked(true);
		reg.findViewById(R.id.submit).performClick();
		waitUntil(() -> "注册失败，用户名或手机已存在".equals(lastToast()));

		reg = scan(entry, R.id.company, "COMPANY6666");
		assertEquals("尊敬的企业用户", text(reg, R.id.tv_Title));
		assertTrue(!reg.findViewById(R.id.textViewname).isShown());
		register(reg, "acme", "13900004444");
		assertEquals("企业会员", prefs().getString("rank_name", null));
	}

	// ---------------------------------------------------------------- helpers

	static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; this is the same "user" file that Func.storageUserInfo writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
	}

	/**
	 * Sets the text directly with no key events; text watchers on the field still fire.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String wrong(String code) {
		// Returns "1111" when the real code is "0000" and "0000" otherwise, so the result always
		// differs from the real code.
		return code.equals("0000") ? "1111" : "0000";
	}

	/**
	 * Launcher → 注册新用户 → the screen with the VIP, person and company images. It is created but not
	 * drawn: its image spins forever, and Robolectric would draw every frame of that at once.
	 */
	static LoginActivity registrationEntry() {
		LoginAllActiviy login = Robolectric.buildActivity(LoginAllActiviy.class).setup().get();
		// goexit is the launcher's register link. The started intent is checked and then reused,
		// so the chooser gets exactly the extras the app sent.
		login.findViewById(R.id.goexit).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).create().get();
	}

	/** Taps VIP or company, lets the camera show a QR code of text and returns the screen the scan opens. */
	static RegisterActivity scan(LoginActivity entry, int kind, String text) throws Exception {
		// The QR frame is built from the capture screen's own camera settings, so the helper must
		// run after that screen has opened its camera.
		entry.findViewById(kind).performClick();
		CaptureActivity capture = next(entry, CaptureActivity.class);
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder()); // the display gives the preview its surface
		// The capture screen keeps its camera in a private field named camera, which supplies the
		// preview size the frame must match.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// The QR code is drawn at exactly the preview size, so each matrix cell maps onto one luma
		// byte.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		// An NV21 frame holds w*h luma bytes followed by w*h/2 chroma bytes; at 640x480 that is
		// 460800 bytes. Filling with 128 makes the chroma neutral, then dark modules get luma 0
		// and light ones 255.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				nv21[y * w + x] = m.get(x, y) ? 0 : (byte) 255;
		// Pushing the frame through the preview callback triggers decoding; the decoded text must
		// reach RegisterActivity unchanged as the key extra.
		shadowOf(camera).invokePreviewCallback(nv21);
		RegisterActivity reg = next(capture, RegisterActivity.class);
		assertTrue(capture.isFinishing());
		assertEquals(text, reg.getIntent().getStringExtra("key"));
		return reg;
	}

	static void requestCode(RegisterActivity reg, String phone) {
		type(reg, R.id.phone, phone);
		reg.findViewById(R.id.verifyAction).performClick();
		// Waits for the server's confirmation toast, then expects the send button to be disabled
		// once a code has gone out.
		waitUntil(() -> "验证码已发送".equals(lastToast()));
		assertTrue(!((Button) reg.findViewById(R.id.verifyAction)).isEnabled());
	}

	/** Types the code and leaves the field, which submits it to SMSSDK; waits for the gateway's answer. */
	static void enterCode(RegisterActivity reg, String code) throws InterruptedException {
		// The handler is registered before the code is typed, so a fast answer still counts the
		// latch down. It is removed afterwards so later tests don't receive its events.
		final CountDownLatch answered = new CountDownLatch(1);
		EventHandler h = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				answered.countDown();
			}
		};
		SMSSDK.registerEventHandler(h);
		type(reg, R.id.verify, code);
		// Focusing verify and then password makes the code field lose focus.
		reg.findViewById(R.id.verify).requestFocus();
		reg.findViewById(R.id.password).requestFocus();
		// Fails if the gateway hasn't answered within 10 s.
		assertTrue(answered.await(10, TimeUnit.SECONDS));
		SMSSDK.unregisterEventHandler(h);
		waitUntil(() -> true);
	}

	/** Gets and enters the right SMS code, agrees to the terms, registers and signs in with the new account. */
	static void register(RegisterActivity reg, String name, String phone) throws InterruptedException {
		// Ends signed in as the new user on MainActivity, so callers can check the rank fields
		// that sign-in stored.
		requestCode(reg, phone);
		enterCode(reg, SMSSDK.codeFor(phone));
		type(reg, R.id.username, name);
		type(reg, R.id.password, "abc123");
		((CheckBox) reg.findViewById(R.id.agreement)).setChecked(true);
		reg.findViewById(R.id.submit).performClick();
		// A successful registration returns to the sign-in screen with a success toast.
		LoginAllActiviy login = next(reg, LoginAllActiviy.class);
		assertEquals("注册成功", lastToast());
		type(login, R.id.username, name);
		type(login, R.id.password, "abc123");
		login.findViewById(R.id.submit).performClick();
		next(login, MainActivity.class);
		assertEquals(name, prefs().getString("name", null));
	}
}
