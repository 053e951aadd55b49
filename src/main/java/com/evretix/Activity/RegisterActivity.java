/*
 * Registers a new account in one of three variants chosen by the intent's "action" extra: person,
 * vip or company. The user first asks the server to send an SMS code through onRequestCode, which
 * starts a 60-second countdown on the button using handler and runnable. When the code field loses
 * focus, the code is checked through SMSSDK, and its callback eh sets isVerify and posts message 3
 * to show the pass icon. Submit sends the signup only when isVerify is true and the agreement box
 * is ticked, choosing the request fields by variant. The agreement text is fetched on a background
 * thread and opened through handler message 4.
 */
package com.evretix.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.HuaguHttpPost;
import com.evretix.util.ToastUtils;
import com.evretix.util.VerificationFormatUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 用户注册界面
 *
 */
public class RegisterActivity extends BaseActivity {
	/**
	 * Holds the raw agreement response, written by the background thread in getData and parsed
	 * again on the main thread in handler case 4.
	 */
	private String back;
	private CheckBox cbx;
	/**
	 * Seconds left on the resend countdown; runnable lowers it once per second and puts it back to
	 * 60 when it reaches zero.
	 */
	private int recLen = 60;// 倒计时60秒
	private ImageView pass;// 验证通过
	private ImageView refuse;// 验证未通过
	/**
	 * Set only by the SMSSDK callback eh; submit refuses to register while it is false.
	 */
	private Boolean isVerify = false;// 验证码是否通过验证
	/**
	 * Becomes true once the server reports the code as sent; until then, losing focus on the code
	 * field submits nothing to SMSSDK.
	 */
	private Boolean isSendVerify = false;// 验证码是否发送成功
	private ProgressBar mProgressBar;
	/**
	 * info carries the "key" extra for the vip and company variants and is sent as "content" on
	 * submit; phonenum is captured when the code is requested and reused for verification and
	 * signup.
	 */
	private String info, phonenum;
	private EditText username, phone, password, verify;
	private Button verifyAction, submit;
	TextView register_textView2;
	/**
	 * Rebuilt for each request, both by onRequestCode and by submit.
	 */
	Map<String, String> map;
	Timer timer;
	TimerTask timertask;
	private Context mContext;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		initTitleBar(R.drawable.back, "注册");
		TextView welcome = (TextView) findViewById(R.id.textView1);
		TextView textViewname = (TextView) findViewById(R.id.textViewname);
		register_textView2 = (TextView) findViewById(R.id.register_textView2);
		// Disabling the link while the fetch runs keeps a second tap from starting another
		// request; handler case 4 enables it again when the agreement opens.
		register_textView2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getData();
				register_textView2.setEnabled(false);
			}
		});
		// Only person sets the title here; vip and company also read the "key" extra, which later
		// goes into the special signup request. Any other action leaves the layout's default
		// texts.
		switch (getIntent().getStringExtra("action")) {
		case "person":
			welcome.setText("请创建你的个人帐户");
			textViewname.setText("");
			tv_Title.setText("用户注册");
			break;
		case "vip":
			info = getIntent().getStringExtra("key");
			String name = getIntent().getStringExtra("namecall");
			welcome.setText("恭喜成为尊贵的VIP，请您填写以下信息");
			textViewname.getPaint().setFakeBoldText(true);
			textViewname.setText(name);
			break;
		case "company":
			info = getIntent().getStringExtra("key");
			Log.i("info", info);
			tv_Title.setText("尊敬的企业用户");
			textViewname.setVisibility(View.GONE);
			welcome.setText("请填写以下信息完成注册");
			break;
		default:
			break;
		}

		verifyAction = (Button) findViewById(R.id.verifyAction);
		verify = (EditText) findViewById(R.id.verify);
		cbx = (CheckBox) findViewById(R.id.agreement);
		username = (EditText) findViewById(R.id.username);
		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		submit = (Button) findViewById(R.id.submit);
		pass = (ImageView) findViewById(R.id.verifypass);
		refuse = (ImageView) findViewById(R.id.verifyrefuse);

		verifyAction.setOnClickListener(this);
		submit.setOnClickListener(this);
		// eh must be registered before any code is submitted, or the verification result is never
		// delivered; onDestroy unregisters it.
		SMSSDK.registerEventHandler(eh);
		verify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Checks only on focus loss and only after a code was sent, using country code 86
				// and the number captured when the code was requested. For example, typing the
				// code and then tapping the password field submits it.
				if (hasFocus == false && isSendVerify == true) {
					String code = verify.getText().toString().trim();
					SMSSDK.submitVerificationCode("86", phonenum, code);
				}
			}
		});
	}

	// 验证码校验结果
	EventHandler eh = new EventHandler() {
		@Override
		public void afterEvent(int event, int result, Object data) {
			// Only verification-submit events are handled; a failed check sets isVerify to false
			// but posts no message, while a passed one routes the icon change through handler
			// message 3.
			if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
				isVerify = result == SMSSDK.RESULT_COMPLETE;
				if (isVerify) handler.sendEmptyMessage(3);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterEventHandler(eh);
	}

	// 获取用户协议
	private void getData() {
		// Runs the request on a new thread and hands the result to the main thread via message 4;
		// if the call or the JSON parsing throws, no message is sent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> map = new HashMap<>();
				map.put("action", "article");
				map.put("article_id", "48");
				try {
					back = new HttpUtils(RegisterActivity.this).lianJie(Constant.API, map, RegisterActivity.this);
					try {
						JSONObject json = new JSONObject(back);
						// The status lookup makes a reply without status.succeed throw before
						// message 4 is sent; the value itself is not compared.
						json.getJSONObject("status").getInt("succeed");
						handler.sendEmptyMessage(4);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Main-thread handler: 3 shows the verified icon, 4 opens the agreement screen with the "data"
	 * field of back; it also runs the countdown runnable.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				refuse.setVisibility(View.GONE);
				pass.setVisibility(View.VISIBLE);
				break;
			case 4:
				try {
					register_textView2.setEnabled(true);
					startActivity(new Intent(RegisterActivity.this, CurrentActivity.class)
							.putExtra("content", (new JSONObject(back).getString("data"))).putExtra("title", "用户协议"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();
			break;
		case R.id.tv_Right_one:
			startActivity(new Intent(RegisterActivity.this, LoginAllActiviy.class));
			finish();
			break;
		case R.id.submit:
			// Checks run in order, verification first and agreement second; only when both pass is
			// the progress bar added and the request sent.
			if (isVerify == false) {
				Toast.makeText(this, "输入正确的验证码", Toast.LENGTH_SHORT).show();
				refuse.setVisibility(View.INVISIBLE);// 不通过验证
			} else if (!cbx.isChecked()) {
				Toast.makeText(this, "请同意用户协议", Toast.LENGTH_SHORT).show();
			} else {
				// 注册进度条
				mContext = getBaseContext();
				// The spinner is centred on top of the activity's content frame; both the response
				// and the error listener hide it again.
				FrameLayout rootFrameLayout = (FrameLayout) findViewById(android.R.id.content);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				mProgressBar = new ProgressBar(mContext);
				mProgressBar.setLayoutParams(layoutParams);
				mProgressBar.setVisibility(View.VISIBLE);
				rootFrameLayout.addView(mProgressBar);

				// The person variant posts plain field names to user/signup; vip and company use
				// user[...] keys to user/special and include info. The name is trimmed and
				// lowercased, so "Alice " is sent as "alice", while the password is sent as typed.
				if (getIntent().getStringExtra("action").equals("person")) {
					map = new HashMap<String, String>();
					map.put("name", username.getText().toString().trim().toLowerCase());
					map.put("password", password.getText().toString());
					map.put("action", "user/signup");
					map.put("mobile_phone", phonenum);

				} else {
					map = new HashMap<String, String>();
					map.put("user[name]", username.getText().toString().trim().toLowerCase());
					map.put("user[password]", password.getText().toString());
					map.put("content", info);
					map.put("action", "user/special");
					map.put("mobile_phone", phonenum);
				}

				RequestQueue mQueue = Volley.newRequestQueue(getBaseContext());
				Request<JSONObject> request = new HuaguHttpPost(Request.Method.POST, Constant.API,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								if (mProgressBar.isShown()) {
									mProgressBar.setVisibility(View.GONE);
								}
								try {
									int succeed = response.getJSONObject("status").getInt("succeed");
									// A succeed of 0 is reported as the name or phone already
									// existing; any other value counts as success and moves to the
									// login screen.
									if (succeed == 0) {
										Toast.makeText(getBaseContext(), "注册失败，用户名或手机已存在", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(getBaseContext(), "注册成功", Toast.LENGTH_LONG).show();
										startActivity(new Intent(RegisterActivity.this, LoginAllActiviy.class));
										RegisterActivity.this.finish();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if (mProgressBar.isShown()) {
									mProgressBar.setVisibility(View.GONE);
								}
								Log.i("jsonerror", error.getMessage(), error);
								Toast.makeText(getBaseContext(), "请求错误，请检查网络连接", Toast.LENGTH_LONG).show();
							}
						}, map);
				mQueue.add(request);
			}
			break;
		case R.id.verifyAction:
			// phonenum is taken untrimmed here and reused later for verification and signup, while
			// onRequestCode sends the trimmed text.
			phonenum = phone.getText().toString();
			if (!VerificationFormatUtils.isMobileNO(phonenum)) {
				Toast.makeText(this, "手机号码格式有误,请重新输入", Toast.LENGTH_SHORT).show();
			} else {
				// 请求获取验证码
				onRequestCode();
			}
			break;
		default:
			break;
		}
	}

	// 获取验证码
	public void onRequestCode() {
		// Asks the server itself to send the code; isSendVerify and the countdown start only when
		// the reply carries neither of the two failure codes below.
		map = new HashMap<>();
		map.put("action", "user/yanzheng");
		map.put("mobile_phone", phone.getText().toString().trim());
		RequestQueue mQueue = Volley.newRequestQueue(getBaseContext());
		Request<JSONObject> request = new HuaguHttpPost(Request.Method.POST, Constant.API, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A reply without status.error_code throws and is handled as a failed send.
					String code = response.getJSONObject("status").getString("error_code");
					if ("10078".equals(code)) {
						// 获取验证码失败
						ToastUtils.showToast(RegisterActivity.this, "获取验证码失败！请稍后重试");
					} else if ("10079".equals(code)) {
						// 该号码已被注册
						ToastUtils.showToast(RegisterActivity.this, "该号码已被注册！请更换其他号码");
					} else {
						ToastUtils.showToast(RegisterActivity.this, "验证码已发送");
						isSendVerify = true;
						// The button stays disabled with the grey background until runnable's
						// countdown ends.
						verifyAction.setBackground(getResources().getDrawable(R.drawable.corners_dark_grey));
						verifyAction.setEnabled(false);
						// 使用Handler每秒执行一次Runnable
						handler.postDelayed(runnable, 1000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// 获取验证码失败，请稍后重试
					ToastUtils.showToast(RegisterActivity.this, "获取验证码失败！请稍后重试");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(RegisterActivity.this, "获取验证码失败！请检查网络是否连接");
			}
		}, map);
		mQueue.add(request);
	}

	/**
	 * Each run lowers recLen and reschedules itself one second later. Starting from 60, the first
	 * run shows "59秒"; the 60th run reaches 0, re-enables the button, restores the orange
	 * background and resets recLen to 60 for the next request.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// handler自带方法实现定时器
			recLen--;
			if (recLen <= 0) {
				verifyAction.setEnabled(true);
				verifyAction.setText("获取验证码");
				verifyAction.setBackground(getResources().getDrawable(R.drawable.corners_orange_button));
				recLen = 60;
			} else {
				verifyAction.setText(recLen + "秒");
				handler.postDelayed(this, 1000);
			}
		}
	};

}
