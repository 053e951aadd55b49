/*
 * Validates the entered bank details and amount with check(), then fills the shared request map
 * and hands it to getData(). getData() calls HttpUtils.lianJie on a new thread, stores the raw
 * reply in back and signals handler with message 1. The handler runs on the main thread and reads
 * back. sid and uid are read from the "user" preferences in init() and sent as session fields with
 * every request.
 */
package com.evretix.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ToastUtils;
import com.evretix.util.VerificationFormatUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Withdrawal form: checks the bank details and amount, posts them as "user/drawCash" on a
 * background thread, and closes once the server accepts (a refusal shows its error_desc).
 */
public class WithdrawCashActivity  extends BaseActivity{

	double sum=0.0;
	/**
	 * Raw server reply. getData() writes it on the worker thread and handler parses it on the main
	 * thread after message 1.
	 */
	String back;
	/**
	 * Reused across submits: each press overwrites the same keys, so no earlier entries linger.
	 */
	HashMap<String, String> map=new HashMap<String, String>();
	String sid;
	String uid;

	EditText 
	username,  //真实姓名
	bank,//开户银行名称
	phone,//银行预留手机号码
	bankcardid,//银行卡号
	cashamount;//提现金额
	TextView submit;//确认提交

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdraw_cash);
		initTitleBar(R.drawable.back, "提现", 0, R.drawable.sousuot);
		// The launcher must supply "cashamount" as a numeric string. A missing or non-numeric
		// extra makes parseDouble throw here, before init() wires the views.
		sum=Double.parseDouble(getIntent().getStringExtra("cashamount"));
		init();
	}

	private void init() {

		// Read once when the screen opens, so later changes to the stored session are not picked
		// up by this form.
		SharedPreferences shar = getSharedPreferences("user", MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");

		username=(EditText) findViewById(R.id.username);
		bank=(EditText) findViewById(R.id.bank);
		// ib_Left is inherited from BaseActivity and this activity listens to it, so the tv_Left
		// case below closes the screen.
		ib_Left=(ImageButton) findViewById(R.id.tv_Left);
		ib_Left.setOnClickListener(this);
		phone=(EditText) findViewById(R.id.phone);
		bankcardid=(EditText) findViewById(R.id.bankcardid);
		cashamount=(EditText) findViewById(R.id.cashamount);

		submit=(TextView) findViewById(R.id.submit);
		submit.setOnClickListener(this);

	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.submit:

			// Nothing is sent unless every field passes, and check() has already toasted the first
			// failing reason.
			if(check()){
				map.put("action","user/drawCash");	
				map.put("cardUserName", username.getText().toString());//真实姓名
				map.put("brandName",bank.getText().toString());//开户银行名称
				map.put("cardNumber",bankcardid.getText().toString());//银行卡号
				map.put("brandCardPhone",phone.getText().toString());//手机号码
				// The amount is sent exactly as typed, for example "100.50", not reformatted from
				// a parsed number.
				map.put("getmoney", cashamount.getText().toString());//提现金额
				map.put("session[sid]", sid);
				map.put("session[uid]", uid);
				getData(map);

			}
			break;
		case R.id.tv_Left:
			finish();
			break;
		case R.id.tv_Right_tow:
			// Opens search and closes this form, discarding anything typed.
			Intent intent= new Intent(WithdrawCashActivity.this,SearchActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	
	/**
	 * Network exceptions are only logged, and a null reply sends no message, so in both cases the
	 * user sees nothing and the form stays as it was.
	 */
	protected void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					back=new HttpUtils(WithdrawCashActivity.this).lianJie(Constant.API, map,WithdrawCashActivity.this);

					if(back!=null){
						handler.sendEmptyMessage(1);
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
	 * Checks run in order and only the first failure is shown. Empty or non-numeric amount text
	 * gets its own message, and 0 passes because only negatives are rejected.
	 */
	private boolean check() {
       boolean	valid=false;

		if("".equals(username.getText().toString())){
			ToastUtils.showToast(this, "真实姓名不能为空喔...");
		}else if("".equals(bank.getText().toString())){
			ToastUtils.showToast(this, "开户银行名称不能为空喔...");
		}else if("".equals(bankcardid.getText().toString())){
			ToastUtils.showToast(this, "银行卡号不能为空喔...");
		}else if(!VerificationFormatUtils.isBankcardid(bankcardid.getText().toString())){
			ToastUtils.showToast(this, "银行卡号格式不对喔...");
		}else if("".equals(phone.getText().toString())){
			ToastUtils.showToast(this, "手机号码不能为空喔...");
		}else if(!VerificationFormatUtils.isMobileNO(phone.getText().toString())){
			ToastUtils.showToast(this, "号码格式不对...");
		}else if(!cashamount.getText().toString().matches("-?\\d+(\\.\\d+)?")){
			ToastUtils.showToast(this, "提现金额格式不对喔...");
		}else if(Double.parseDouble(cashamount.getText().toString())<0){
			ToastUtils.showToast(this, "提现金额不能少于0喔...");
		}else {
			valid=true;
		}
		return valid;
	}


	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// The screen closes when the server accepts. A refusal shows its error_desc and
					// leaves the form open, as does a JSON error.
					if(new JSONObject(back).getJSONObject("status").getInt("succeed")==1)	
					{
					// On success the toast text comes from data.msg rather than from status.
					String  Msg=new JSONObject(back).getJSONObject("data").getString("msg");	
					Toast.makeText(WithdrawCashActivity.this,Msg, Toast.LENGTH_SHORT).show();
					finish();
					}else{
						Toast.makeText(WithdrawCashActivity.this,new JSONObject(back).getJSONObject("status").getString("error_desc"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			default:
				break;
			}
		};

	};
}
