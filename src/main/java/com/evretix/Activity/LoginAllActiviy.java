/*
 * Runs the sign-in screen in two modes: by default the submit button posts the user name and
 * password as the user/signin action through a Volley queue, and after the forget-password link is
 * tapped the same button posts a user/forgetpwd request on a plain background thread instead. A
 * successful sign-in copies session and profile fields into the application object and the private
 * "user" preferences, then opens the main screen. Outcomes reach the UI thread as message codes on
 * the shared handler. The reset path also hands its raw reply to the handler through the back
 * field, which is written before code 5 or 6 is sent.
 */
package com.evretix.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.evretix.View.ConfirmDialog;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.Func;
import com.evretix.util.HttpUtils;
import com.evretix.util.HuaguHttpPost;
import com.evretix.util.MyApplication;
import com.evretix.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAllActiviy extends BaseActivity {
    /**
     * Set by the forget-password link and never cleared in this class, so once true every later
     * submit takes the reset path for the life of this activity instance.
     */
    boolean isforget = false;
    private EditText username;
    private EditText password, phone, verify;
    private TextView forgetpassword;
    private Button submit;
    private ImageView refuse, pass;
    /**
     * back holds the raw reply of the last reset request, written on the worker thread in getData
     * and read by handler codes 5 and 6; phonenum holds the number entered for that request.
     */
    private String back, phonenum;
    /**
     * Bound to the looper of the thread that creates the activity; it maps codes to UI work: 3
     * swaps the refuse and pass icons, 4 shows the sign-in failure dialog, 5 and 6 report the
     * reset outcome from back, and 7 closes the screen; any other code is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            String error_des3;
            switch (what) {
                case 3:
                    refuse.setVisibility(View.GONE);
                    pass.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    // Skipped while the activity is finishing, so no dialog is attached to a
                    // closing window; the progress bar is then left as it is.
                    if (!isFinishing()) {
                        hideProgressBar();
                        ConfirmDialog.showDailog(LoginAllActiviy.this, "登录失败", "请检查您的用户名或密码是否有误！", "重新输入", "忘记密码", new ConfirmDialog.ClickListenerInterface() {

                            // The confirm button clears both fields for a fresh attempt, while the
                            // cancel button only closes the dialog.
                            @Override
                            public void doConfirm() {
                                username.setText("");
                                password.setText("");
                                ConfirmDialog.hideDailog();
                            }

                            @Override
                            public void doCancel() {
                                ConfirmDialog.hideDailog();
                            }
                        });
                    }
                    break;

                case 5:// 找回密码成功

                    try {
                        // Reads data.pwd from the reset reply; a missing data object or pwd key
                        // throws, which skips the toast and the finish call below.
                        JSONObject obj = new JSONObject(back);
                        JSONObject data = obj.getJSONObject("data");
                        String content = "月牙白商城:	 尊敬的顾客,新密码为" + data.getString("pwd") + ".	  使用该密码能登录商城.\n 为安全起见,请在登录后重新设置密码 ";
                        try {
                            Toast.makeText(LoginAllActiviy.this, "短信发送成功", Toast.LENGTH_LONG).show();
                            finish();
                        } catch (Exception e) {
                            Toast.makeText(LoginAllActiviy.this, "Failed to send SMS", Toast.LENGTH_LONG).show();

                            e.printStackTrace();
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    break;
                case 6:// 找回密码失败
                    try {
                        // A reply without a status object or error_desc throws here and no toast
                        // is shown; otherwise the toast shows the fixed account/phone mismatch
                        // text rather than error_desc.
                        JSONObject object = new JSONObject(back);
                        JSONObject status = object.getJSONObject("status");
                        error_des3 = status.getString("error_desc");
                        error_des3 = "手机号码与帐号不符合";
                        Toast.makeText(LoginAllActiviy.this, error_des3, Toast.LENGTH_LONG).show();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    break;
                // Sent after every reply with succeed == 1, whether or not the user data was
                // stored, so the sign-in screen closes in both cases.
                case 7:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    static String error = "帐号或密码错误，请输入正确的密码. 忘记密码请通过手机找回密码 新用户请前往注册, 谢谢 ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginall);
        initTitleBar(0, "登录");
        // The exit button is looked up with findViewById rather than findView and is routed to the
        // goexit case of onClick.
        Button goExit = (Button) findViewById(R.id.goexit);
        goExit.setOnClickListener(this);
        username = (EditText) findView(R.id.username);
        password = (EditText) findView(R.id.password);
        forgetpassword = (TextView) findView(R.id.forgetpassword);
        forgetpassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        forgetpassword.getPaint().setAntiAlias(true);// 抗锯齿
        forgetpassword.setOnClickListener(this);
        phone = (EditText) findView(R.id.phone);
        verify = (EditText) findView(R.id.verify);
        submit = (Button) findView(R.id.submit);
        submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base click handling runs first, then the cases below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
            case R.id.forgetpassword:
                // Switches submit into reset mode; from now on the user name and password fields
                // are no longer read on submit.
                isforget = true;
                submit.setText("提交 ");
                break;
            case R.id.submit:
                if (!isforget) {
                    // The name is trimmed and lower-cased, so " Bob " is sent as "bob"; the
                    // password is sent exactly as typed, spaces included. If either is empty, a
                    // toast is shown and no request is made.
                    String name = username.getText().toString().trim().toLowerCase();
                    String psd = password.getText().toString();
                    if ("".equals(name)) {
                        ToastUtils.showToast(LoginAllActiviy.this, "用户名/手机不能为空喔！");
                        return;
                    }
                    if ("".equals(psd)) {
                        ToastUtils.showToast(LoginAllActiviy.this, "密码不能为空喔！");
                        return;
                    }

                    // The progress bar is hidden by the code 4 failure path, a network error, or after
                    // the user data is stored.
                    showProgressBar();

                    // Parameters of the sign-in request; the action key selects the server
                    // operation at Constant.API.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("name", name);
                    map.put("password", psd);
                    map.put("action", "user/signin");

                    // A new Volley queue is created for each submit; Volley delivers both
                    // listeners below on the main thread, which is why they can touch views
                    // directly.
                    RequestQueue mQueue = Volley.newRequestQueue(getBaseContext());
                    Request<JSONObject> request = new HuaguHttpPost(Request.Method.POST, Constant.API,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // succeed == 1 means the credentials were accepted; any
                                        // other value sends code 4 for the failure dialog. A reply
                                        // without status.succeed throws a JSONException that is
                                        // only logged, so the progress bar stays visible.
                                        int status = response.getJSONObject("status").getInt("succeed");

                                        if (status == 1) {
                                            // Func.storageUserInfo must report success before the
                                            // session and profile are copied; when it returns
                                            // false nothing below is stored, but code 7 still
                                            // closes the screen.
                                            if (Func.storageUserInfo(response, LoginAllActiviy.this.getBaseContext())) {

                                                // The sid and uid are kept in the application object
                                                // for in-process use and also in the preferences
                                                // below.
                                                MyApplication ma = (MyApplication) getApplication();
                                                ma.setSid(response
                                                        .getJSONObject("data")
                                                        .getJSONObject("session")
                                                        .getString("sid"));
                                                ma.setUid(response
                                                        .getJSONObject("data")
                                                        .getJSONObject("session")
                                                        .getString("uid"));

                                                // 将登陆后获的的用户信息保存
                                                SharedPreferences spce = LoginAllActiviy.this.getSharedPreferences(
                                                        "user",
                                                        MODE_PRIVATE);

                                                // Every field below is read with getString or
                                                // getInt, so a missing key throws before commit. In
                                                // that case the preferences stay unchanged, the
                                                // progress bar keeps showing, code 7 is never sent
                                                // and the screen stays open.
                                                SharedPreferences.Editor et = spce.edit();
                                                et.putString("sid", response.getJSONObject("data")
                                                        .getJSONObject("session")
                                                        .getString("sid"));
                                                et.putString("uid", response.getJSONObject("data")
                                                        .getJSONObject("session")
                                                        .getString("uid"));

                                                et.putString("id", response.getJSONObject("data")
                                                        .getJSONObject("user")
                                                        .getString("id"));
                                                et.putString("name", response.getJSONObject("data")
                                                        .getJSONObject("user").getString("name"));
                                                et.putString("rank_name", response.getJSONObject("data")
                                                        .getJSONObject("user").getString("rank_name"));
                                                et.putInt(
                                                        "rank_level",
                                                        response
                                                                .getJSONObject("data")
                                                                .getJSONObject("user")
                                                                .getInt("rank_level"));
                                                et.putString(
                                                        "collection_num",
                                                        response
                                                                .getJSONObject("data")
                                                                .getJSONObject("user")
                                                                .getString("collection_num"));
                                                et.putString("email", response.getJSONObject("data")
                                                        .getJSONObject("user")
                                                        .getString("email"));
                                                // A nickname that arrives as JSON null is read by
                                                // getString as the text "null" and is stored as an
                                                // empty string.
                                                if (response.getJSONObject("data")
                                                        .getJSONObject("user").getString("nickname")
                                                        .equals("null")) {
                                                    et.putString("nickname", "");
                                                } else {
                                                    et.putString(
                                                            "nickname",
                                                            response
                                                                    .getJSONObject("data")
                                                                    .getJSONObject("user")
                                                                    .getString("nickname"));
                                                }
                                                et.putString("msg_push", response.getJSONObject("data")
                                                        .getJSONObject("user")
                                                        .getString("msg_push"));
                                                // The stored icon is the server base URL followed by
                                                // the relative path from the reply; for example, the
                                                // path a/b.png becomes ServerURL + "a/b.png".
                                                et.putString("icon", Constant.ServerURL
                                                        + response.getJSONObject("data")
                                                        .getJSONObject("user")
                                                        .getString("icon"));
                                                // The four order counts are stored as strings under
                                                // await_pay, await_ship, shipped and finished.
                                                et.putString(
                                                        "await_pay",
                                                        response
                                                                .getJSONObject("data")
                                                                .getJSONObject("user")
                                                                .getJSONObject("order_num")
                                                                .getString("await_pay"));
                                                et.putString(
                                                        "await_ship",
                                                        response
                                                                .getJSONObject("data")
                                                                .getJSONObject("user")
                                                                .getJSONObject("order_num")
                                                                .getString("await_ship"));
                                                et.putString(
                                                        "shipped",
                                                        response
                                                                .getJSONObject("data")
                                                                .getJSONObject("user")
                                                                .getJSONObject("order_num")
                                                                .getString("shipped"));
                                                et.putString(
                                                        "finished",
                                                        response
                                                                .getJSONObject("data")
                                                                .getJSONObject("user")
                                                                .getJSONObject("order_num")
                                                                .getString("finished"));
                                                // isLogin marks a signed-in user; commit writes
                                                // synchronously, so the values are in place before
                                                // MainActivity starts.
                                                et.putBoolean("isLogin", true);

                                                et.commit();

                                                hideProgressBar();

                                                Intent intent = new Intent(LoginAllActiviy.this,
                                                        MainActivity.class);
                                                LoginAllActiviy.this.startActivity(intent);
                                                Log.i("finish", "LoginAllActiviy.finish()");
                                            }

                                            handler.sendEmptyMessage(7);

                                        } else {
                                            handler.sendEmptyMessage(4);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failures only hide the progress bar and show a
                            // toast, leaving the screen open for another try.
                            Log.i("json", error.getMessage(), error);
                            hideProgressBar();
                            Toast.makeText(LoginAllActiviy.this.getBaseContext(), "请求错误，请检查网络连接", Toast.LENGTH_LONG).show();
                        }
                    }, map);
                    mQueue.add(request);
                }

                else {
                    // Reset path: the phone must match ^1\d{10}$, that is "1" followed by exactly
                    // ten digits, so an 11-digit number starting with 1 passes and a 10-digit one
                    // does not. A non-matching number is ignored without any message. The account
                    // name for the reset is taken from the verify field.
                    phonenum = phone.getText().toString();
                    Pattern p = Pattern.compile("^1\\d{10}$");
                    if (p.matcher(phonenum).matches()) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("action", "user/forgetpwd");
                        map.put("user_name", verify.getText().toString());
                        map.put("phone", phonenum);
                        getData(map);
                    }
                }
                break;
            case R.id.goexit:
                // Opens LoginActivity without finishing this one, so this screen stays in the back
                // stack.
                Intent intent = new Intent(LoginAllActiviy.this, LoginActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * Runs lianJie, which can throw I/O exceptions, on a new thread and reports the result to the
     * handler as code 5 when succeed == 1, otherwise 6. back is assigned before either code is
     * sent, so the handler parses the matching reply. A parse or network exception is only logged
     * and no code is sent, so the user sees no response.
     */
    public void getData(final HashMap<String, String> map) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    back = new HttpUtils(LoginAllActiviy.this).lianJie(Constant.API, map,
                            LoginAllActiviy.this);
                    try {
                        JSONObject obj = new JSONObject(back);
                        JSONObject status = obj.getJSONObject("status");
                        int state = status.getInt("succeed");
                        if (state == 1) {
                            handler.sendEmptyMessage(5);
                        } else {
                            handler.sendEmptyMessage(6);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }).start();
    }

}
