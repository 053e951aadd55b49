/*
 * Shows and edits the signed-in user's profile. On start it sends a "show" request for
 * user/setCenter on a worker thread and fills the rows through mhandler. Tapping a row opens one
 * of four things: a text dialog, a choice list, a date picker or the address screen. Each edit
 * puts one field into map2 and sends an "update", and a successful update triggers a fresh "show".
 * The avatar path goes from gallery or camera to a 320 by 320 crop, saves the result as a JPEG on
 * external storage and uploads it as multipart, then stores the returned icon URL in the "user"
 * preferences that also supply sid and uid.
 */
package com.evretix.Activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;
import com.evretix.util.ToastUtils;
import com.evretix.util.Utils;
import com.evretix.util.VerificationFormatUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity {
	/**
	 * Parameters of the "show" request; the handler reuses them to reload the profile after an
	 * update succeeds.
	 */
	HashMap<String, String> map;
	/**
	 * Written on the worker thread in getData and read on the UI thread by setdata when message
	 * what 1 arrives.
	 */
	HashMap<String, String> map1;
	/**
	 * Parameters of the "update" request. Each edit adds its key and earlier keys stay, so every
	 * later update in this screen resends all fields changed so far.
	 */
	HashMap<String, String> map2;
	/**
	 * Index 0 opens the gallery and index 1 the camera, matching the cases in showDialog().
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	/**
	 * The chosen index plus one is sent as the sex code, so 保密 becomes "1", 男 "2" and 女 "3", the
	 * same codes setdata maps back to labels.
	 */
	private String[] sex = new String[]{"保密","男","女"};
	/**
	 * Sent the same way as sex, so 双子座 at index 2 goes out as "3".
	 */
	private String[] constellations = new String[] { "白羊座", "金牛座", "双子座",
													 "巨蟹座", "狮子座", "处女座",
													 "天秤座", "天蝎座", "射手座",
													 "魔蝎座", "水瓶座", "双鱼座"
												   } ;
	// 用来标识请求照相功能的activity
	private static final int CAMERA_REQUEST_CODE = 1;
	// 用来标识请求gallery的activity
	private static final int IMAGE_REQUEST_CODE = 0;
	// 用来标识请求裁剪图片后的activity
	private static final int RESULT_REQUEST_CODE = 2;

	private String fileName;
	// 存放在存储卡上的文件名
	private static final String IMAGE_FILE_NAME = "/faceImage.jpg";

	private ImageView personicon;
	private TextView IdText;
	private View shippingadd;
	private View mysex;
	private TextView usersex;
	private View myID;
	private TextView textname;
	private View myname;
	private TextView myaddress;
	private TextView user_name;
	private View myshopping;
	private View mybrand;
	private TextView shop_hobby;
	private TextView brand_hobby;
	private View mybirthday;
	private View mystar;
	TextView day_of_birthday;
	private TextView one_stars;
	/**
	 * Raw body of the last upload reply, stored by uploadImage whatever the HTTP status.
	 */
	private String result;
	/**
	 * The "user" preferences supply sid, uid and icon; the editor writes back nickname and icon.
	 */
	private SharedPreferences spce;
	private SharedPreferences.Editor editor;
	/**
	 * Last birthday picked, formatted as yyyy-MM-dd by butttext.
	 */
	private String nyr;
	private TextView signature;
	private View signature_click;
	private String picPath = null;
	private TextView dialogtitle;
	private EditText dialogtext;
	private TextView dialog_remove;
	private TextView dialog_sure;
	private PopupWindow PopDialog;
	/**
	 * Last reply text from getData, written on its worker thread.
	 */
	String back;
	/**
	 * title and name are set by onClick, or by butttext for name, just before a dialog or update;
	 * name is the form key such as u[name].
	 */
	String title;
	String name;
	ImageDownLoader loader;
	/**
	 * The picked birthday, with the month already converted to 1-based.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private static String requestURL = "http://203.0.113.10:8011/pd/upload/fileUpload.do";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_activity);
		initTitleBar(R.drawable.back, "个人中心", 0, R.drawable.sousuot);
		// Preferences must be loaded before initView, which reads the stored icon URL from them.
		spce = UserCenterActivity.this.getSharedPreferences("user", MODE_PRIVATE);
		editor = spce.edit();
		loader = new ImageDownLoader(this);
		
		// The views must exist before getData runs, because its reply ends in setdata writing to
		// them.
		initView();
		map = new HashMap<String, String>();
		map.put("operation", "show");
		map.put("action", "user/setCenter");
		map.put("session[sid]", spce.getString("sid", ""));
		map.put("session[uid]", spce.getString("uid", ""));
		Log.i("uid", spce.getString("uid", ""));
		getData(map);
		map2 = new HashMap<String, String>();
		map2.put("operation", "update");
		map2.put("action", "user/setCenter");
		map2.put("session[sid]", spce.getString("sid", "1"));
		map2.put("session[uid]", spce.getString("uid", "2"));
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();// 左侧图片点击事件
			break;
		case R.id.tv_Right_tow:
			intent = new Intent(this, SearchActivity.class);// 搜索界面
			startActivity(intent);
			break;
		case R.id.personicon:
			showDialog();
			break;
		// For text rows, the title shown in the dialog also selects PopDialog's validation, so
		// these strings must match the ones compared there.
		case R.id.signature_click:
			title= "签名";
			name = "u[signature]";
			PopDialog(title, name, signature, v);
			
			break;
		case R.id.myname0:
			title= "昵称";
			name = "u[name]";
			PopDialog(title, name, textname, v);
			break;
		case R.id.mysex:
			title = "性别";
			name = "u[sex]";
			showDialog(sex, name, title);
			break;
		case R.id.myID:
			title = "身份证";
			name = "u[id_card]";
			PopDialog(title, name, IdText, v);
			break;
		// Request code 123 comes back in onActivityResult, which reads the addname extra.
		case R.id.shippingadd:
			intent = new Intent(this,AddressActivity.class);
			intent.putExtra("tt", "user");
			startActivityForResult(intent, 123);
			break;
		case R.id.myshopping:
			title = "购物爱好";
			name = "u[shop_hobby]";
			PopDialog(title, name, shop_hobby, v);
			break;
		case R.id.mybrand:
			title = "品牌爱好";
			name = "u[brand_hobby]";
			PopDialog(title, name, brand_hobby, v);
			break;
		// showDialog(0) goes through the Activity's managed dialogs to onCreateDialog, which
		// builds the date picker.
		case R.id.mybirthday:
			showDialog(0);
			break;
		case R.id.mystar:
			title = "修改星座";
			name = "u[constellation]";
			showDialog(constellations, name, title);
			break;
		default:
			break;
		}
	}
	/**
	 * Copies the fields parsed by getData into the views, using the same keys getData put into
	 * map1.
	 */
	private void setdata(HashMap<String,String> map){
		user_name.setText(map.get("user_name"));
		myaddress.setText(map.get("address"));
		IdText.setText(map.get("id_card"));
		textname.setText(map.get("name"));
		signature.setText(map.get("signature"));
		for(int i = 0;i < sex.length;i++)
		{
			if(map.get("sex").equals(i))
			{
				usersex.setText(sex[i]);
			}
		}
		// Server sex codes map as "1" to 保密, "2" to 男 and "3" to 女; any other code leaves the
		// label as it was.
		if(map.get("sex").equals("2"))
		{
			usersex.setText("男");
		}else if(map.get("sex").equals("3"))
		{
			usersex.setText("女");
		}else if(map.get("sex").equals("1"))
		{
			usersex.setText("保密");
		}
		shop_hobby.setText(map.get("shop_hobby"));
		brand_hobby.setText(map.get("brand_hobby"));
		// The constellation is shown as the server sends it, not looked up in constellations.
		one_stars.setText(map.get("constellation"));
		day_of_birthday.setText(map.get("birthday"));
	}

	private void initView() {
		personicon = (ImageView) findView(R.id.personicon);
		user_name = (TextView)findView(R.id.username);
		signature = (TextView)findView(R.id.signature);
		textname = (TextView)findView(R.id.textname);
		usersex = (TextView)findView(R.id.usersex);
		IdText = (TextView)findView(R.id.idtext);
		myaddress = (TextView)findView(R.id.myaddress);
		shop_hobby = (TextView)findView(R.id.shop_hobby);
		brand_hobby = (TextView) findView(R.id.brand_hobby);
		day_of_birthday = (TextView)findView(R.id.day_of_birthday);
		one_stars = (TextView)findView(R.id.one_stars);
		myname = findView(R.id.myname0);// 昵称
		mysex = findView(R.id.mysex);// 性别
		myID = findView(R.id.myID);// 身份证
		shippingadd = findView(R.id.shippingadd);// 收货地址
		myshopping = findView(R.id.myshopping);// 购物爱好
		mybrand = findView(R.id.mybrand);// 品牌爱好
		mybirthday = findView(R.id.mybirthday);// 生日
		mystar = findView(R.id.mystar);// 星座
		signature_click = findView(R.id.signature_click);// 签名
		myname.setOnClickListener(this);
		mysex.setOnClickListener(this);
		myID.setOnClickListener(this);
		shippingadd.setOnClickListener(this);
		myshopping.setOnClickListener(this);
		mybrand.setOnClickListener(this);
		personicon.setOnClickListener(this);
		mybirthday.setOnClickListener(this);
		mystar.setOnClickListener(this);
		signature_click.setOnClickListener(this);
		// An empty stored URL shows the bundled default avatar; otherwise Universal Image Loader
		// fetches the URL into the view.
		String url = spce.getString("icon", "");
		Log.i("imgae", url);
		if(url.equals("")){
			personicon.setImageResource(R.drawable.icon);//默认头像
		}else{
			ImageLoader.getInstance().displayImage(url, personicon);
		}
		
	}
	
	/**
	 * Each call starts one worker thread. The action and operation in the given map choose the
	 * parsing branch and the message code sent to mhandler.
	 */
	public void getData(final HashMap<String,String> map){

		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					back= new HttpUtils(UserCenterActivity.this).lianJie(Constant.API,map,UserCenterActivity.this);
					try {
						// A new Message has what 0, which the handler ignores, so a failed "show"
						// changes nothing on screen.
						Message msg = new Message();
						int success = new JSONObject(back).getJSONObject("status").getInt("succeed");
						if(map.get("action").equals("user/setCenter")){
							if(map.get("operation").equals("show")){
								map1 = new HashMap<String, String>();
								// The data object is read before success is checked, so a reply
								// without it throws JSONException and no message is sent at all.
								JSONObject data = new JSONObject(back).getJSONObject("data");
								if(success == 1){
									map1.put("user_name", data.getString("user_name"));
									map1.put("mobile_phone", data.getString("mobile_phone"));
									map1.put("birthday", data.getString("birthday"));
									map1.put("email", data.getString("email"));
									map1.put("sex", data.getString("sex"));
									map1.put("user_id", data.getString("user_id"));
									map1.put("signature", data.getString("signature"));
									map1.put("name", data.getString("name"));
									map1.put("id_card", data.getString("id_card"));
									map1.put("constellation", data.getString("constellation"));
									map1.put("shop_hobby", data.getString("shop_hobby"));
									map1.put("brand_hobby", data.getString("brand_hobby"));
									// The five address parts are joined with no separator between
									// them.
									map1.put("address", data.getJSONObject("address_id").getString("country")+
												data.getJSONObject("address_id").getString("province")+
												data.getJSONObject("address_id").getString("city")+
												data.getJSONObject("address_id").getString("district")+
												data.getJSONObject("address_id").getString("address"));
									msg.arg1 = success;
									msg.what = 1;
									// The nickname is stored in preferences only after a
									// successful "show".
									editor.putString("nickname",data.getString("name"));
									editor.commit();
								}
							}
							else if(map.get("operation").equals("update")){
								if(success == 1){
									msg.arg1 = 1;
									Log.i("update", "============");
								}
								else{
									// arg1 2 marks a failed update; the handler acts only on arg1
									// 1.
									msg.arg1 = 2;
								}
								msg.what = 2;
							}
						}
						Log.i("msg.what", msg.what+"");
						// The handler was created on the UI thread, so this queues the result
						// there and setdata runs off the worker thread.
						mhandler.sendMessage(msg);
					}catch (JSONException e) {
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
	 * Message codes: 1 fills the views from map1, 2 reports an update result, and 100 carries a
	 * successful avatar upload reply.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setdata(map1);
				break;
			case 2:
				// After a successful update the profile is reloaded with map, so the views show
				// what the server now stores rather than what was typed.
				if(msg.arg1 == 1)
					getData(map);
				break;
			case 100:
				Log.i("100", "100");
				// obj is the raw upload reply; its data.icon is a relative path joined onto
				// Constant.ServerURL before it is stored.
				String back = (String) msg.obj;
				try {
					JSONObject json = new JSONObject(back);
					String url = Constant.ServerURL + json.getJSONObject("data").getString("icon");
					editor.putString("icon", url);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The toast shows even when the JSON parse above failed, because the catch falls
				// through to it.
				Toast.makeText(UserCenterActivity.this, "上传图片成功",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * 显示修改头像的对话框
	 */
	private void showDialog() {

		// Both choices return to onActivityResult. The camera writes the full image to
		// IMAGE_FILE_NAME on external storage, and that method reads the file back.
		new AlertDialog.Builder(this)
				.setTitle("设置头像")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:

							Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
							// 从图库中选择图片
							intentFromGallery.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
							break;
						case 1:

							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// 判断存储卡是否可以用，可用进行存储
							if (Utils.hasSdcard()) {

								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Environment
												.getExternalStorageDirectory(),
												IMAGE_FILE_NAME)));
							}

							startActivityForResult(intentFromCapture,
									CAMERA_REQUEST_CODE);
							break;
						default:
							break;
						}
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

	}
	/**
	 * 选择对话框
	 */
	private void showDialog(String[] items,
			 final String name,
			 String title
			){

		// Selecting entry which sends which+1 under name; for example 女 at index 2 sends u[sex]=3.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						map2.put(name, (which+1)+"");
						getData(map2);
						dialog.dismiss();

					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

	}

	/**
	 * The branch is chosen by request code alone; resultCode is not read.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			// A cancelled gallery pick returns null data and is skipped.
			if (data != null) {
				Log.i("获取图片", "12541231231231");
				startPhotoZoom(data.getData());
			}
			break;
		case CAMERA_REQUEST_CODE:
			if (Utils.hasSdcard()) {

				File tempFile = new File(
						Environment.getExternalStorageDirectory()
								+ IMAGE_FILE_NAME);

				Log.i("faceimage",Environment.getExternalStorageDirectory()
						+ IMAGE_FILE_NAME);
				startPhotoZoom(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG)
						.show();
			}

			break;
		case RESULT_REQUEST_CODE:
			Log.i("回调", "12541231231231");
			if (data != null) {
				Log.i("加载图片", "12541231231231");
				getImageToView(data);
			}
			break;
		// The reply from AddressActivity only updates the label; no update request is sent from
		// here.
		case 123:
			if(data!=null)
			{
				String str = data.getStringExtra("addname");
				Log.i("address",str);
				myaddress.setText(str);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Starts the system crop activity at a 1:1 ratio and a 320 by 320 output. With return-data
	 * true the cropped Bitmap comes back in the "data" extra, which getImageToView reads.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		Log.i("裁剪图片", "12541231231231");
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * 保存裁剪之后的图片数据
	 */
	private void getImageToView(Intent data) {
		// The Bitmap is saved and uploaded first. An IOException, such as no mounted storage,
		// skips the upload, but the preview below is still set.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			try {
				saveFile(photo, "icon.jpeg");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The preview changes at once, before any reply from the upload.
			Drawable drawable = new BitmapDrawable(photo);
			personicon.setImageDrawable(drawable);
		}
	}
	private void PopDialog(final String title, final String name, final TextView textView, View view
			) {
		// The dialogsetting layout's root is used directly as the EditText and prefilled with the
		// row's current text.
		final EditText view2 = (EditText) LayoutInflater.from(this).inflate(R.layout.dialogsetting, null);
		view2.setText(textView.getText().toString());
		 // 产生一个弹出框  
        AlertDialog.Builder ad = new AlertDialog.Builder(this);  
        ad.setTitle(title);  
        ad.setView(view2);  
        ad.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, 
					int which) {
				try {
		            // The flag is cleared first so the early returns below leave the dialog open
		            // for correction; if the field can't be found the exception is only printed
		            // and the dialog closes as usual.
		            Field field = dialog.getClass().getSuperclass()
		                    .getDeclaredField("mShowing");
		            field.setAccessible(true);
		            // 将mShowing变量设为false，点击按钮后对话框不会关闭
		            field.set(dialog, false);
		            
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
				
				// ID card text must pass isIdCard, and the two hobby rows reject more than 20
				// characters, so 21 is refused; other titles are not checked.
				if("身份证".equals(title))
				{
					if(!VerificationFormatUtils.isIdCard(view2.getText().toString()))
					{
						ToastUtils.showToast(UserCenterActivity.this, "身份证格式不对");
						return;
					}
				}else if("购物爱好".equals(title)||"品牌爱好".equals(title)){
					
					if(view2.getText().toString().length()>20){
						ToastUtils.showToast(UserCenterActivity.this, "输入内容不能超出20位喔");
						return;
					}
					
				}
				String text = view2.getText().toString();
				// Empty input sends no update, but the dialog still closes.
				if(text.equals("")){
				}else{
					map2.put(name, text);
					getData(map2);
				}
				try {
		            Field field = dialog.getClass().getSuperclass()
		                    .getDeclaredField("mShowing");
		            field.setAccessible(true);
		            // 将mShowing变量设为true，允许对话框关闭
		            field.set(dialog, true);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
        });  
        ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Restores the flag in case an earlier rejected confirm left it false, so this
				// dismiss takes effect.
				try {
		            Field field = dialog.getClass().getSuperclass()
		                    .getDeclaredField("mShowing");
		            field.setAccessible(true);
		            field.set(dialog, true);
		            
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
				dialog.dismiss();
			}
		});
        ad.show();
       
	}
	/**
	 * 将头像保存到存储卡并上传
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		// Writes the Bitmap as a JPEG and builds a multipart body with img, action user/icon and
		// both session fields, using "0" when the preferences lack them. The blocking upload then
		// runs on a worker thread.
		final MultipartEntity entity = new MultipartEntity();
		// The file ends up at the external storage root plus "/evretix/icon.jpeg". mkdir creates
		// only this last directory level.
		String path = UserCenterActivity.getSDPath()+"/evretix/";
		File dirFile = new File(path);  
        if(!dirFile.exists()){
            dirFile.mkdir();
        }
        Log.i("FilePath", path + fileName);
		File myCaptureFile = new File(path + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		// JPEG quality 80 on the 0 to 100 scale.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
		// A missing file is only logged; the upload is still attempted.
		if (!(myCaptureFile.exists())) {

			Log.i("alex--图片上传， 该路径没有图片", "file not exists");

		}

		FileBody fileBody = new FileBody(myCaptureFile, "image/jpeg");

		entity.addPart("img", fileBody);
		entity.addPart("action", new StringBody("user/icon"));
		entity.addPart("session[sid]", new StringBody(spce.getString("sid", "0")));
		entity.addPart("session[uid]", new StringBody(spce.getString("uid", "0")));
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// uploadImage blocks on the network, so it has to stay off the UI thread.
					String re = uploadImage(Constant.API, entity);
					JSONObject json = new JSONObject(re);
					Message msg = new Message();
					int success = json.getJSONObject("status").getInt("succeed");
					// Only succeed == 1 sets what 100; otherwise the message keeps what 0 and the
					// handler ignores it.
					if(success == 1){
						msg.obj = re;
						msg.what = 100;
					}
					mhandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns the response body only for HTTP 200, and null otherwise, including when entity is
	 * null or a protocol or IO error is caught and logged. In saveFile a null reply makes the
	 * JSONObject constructor throw, and that catch absorbs it.
	 */
	public String uploadImage(String url, MultipartEntity entity)
			throws Exception {

		String result = null;

		HttpClient client = new DefaultHttpClient();

		HttpPost post = new HttpPost(url);

		HttpContext httpContext = new BasicHttpContext();

		if (entity != null) {
			HttpResponse response;

			// Connect and read timeouts are both 1000000 milliseconds.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 1000000);
			post.setEntity(entity);
			try {
				response = client.execute(post, httpContext);
				int statuCode = response.getStatusLine().getStatusCode();
				// The body is read before the status check and kept in the field result; the local
				// result, which hides that field, is set only on 200.
				this.result = EntityUtils.toString(response.getEntity(), "utf-8");

				if (statuCode == HttpStatus.SC_OK) {
					Log.i("result", this.result);
					result = this.result;
				}
			} catch (ClientProtocolException e) {
				Log.i("ClientProtocolException",e.toString());
			} catch (IOException e) {
				Log.i("IOException",e.toString());
			}
		}

		return result;
	}
	/**
	 * 取得外部储存路径
	 */
	public static String getSDPath() throws IOException { 
	       File sdDir = null; 
	       boolean sdCardExist = Environment.getExternalStorageState()   
	                           .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
	       if   (sdCardExist)   
	       {                               
	         sdDir = Environment.getExternalStorageDirectory();//获取根目录 
	      }   
	       if (sdDir == null) throw new IOException("未找到存储卡"); // 由 saveFile 的调用方捕获
	       return sdDir.toString(); 
	       
	}
	
	/**
	 * 监听本地日期
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
			Calendar d = Calendar.getInstance(Locale.CHINA);
			Date myDate = new Date();
			d.setTime(myDate);
			// The picked date is built without zero padding, such as month index 2 and day 5
			// giving "-3-5"; this still parses against yyyy-MM-dd.
			if(compare_date(view.getYear()+"-"+(view.getMonth()+1)+"-"+(view.getDayOfMonth()),  
					df.format(myDate))==1){  //比较 
				butttext(view.getYear(), view.getMonth(), view.getDayOfMonth());
				
	    	}else{
	    		ToastUtils.showToast(UserCenterActivity.this, "您的出生日期不能大于或等于今天...");
	    	}
				
		}
		/** 
		  * 比较两个日期的大小，日期格式为yyyy-MM-dd 
		  * 前者早于后者返回1，否则返回-1，解析失败返回0
		 */ 
		public int compare_date(String DATE1, String DATE2) { 
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
			    try { 
			        Date dt1 = df.parse(DATE1); 
			        Date dt2 = df.parse(DATE2); 
			        if (dt1.getTime() < dt2.getTime()) { 
			            return 1; 
			        } else if (dt1.getTime() > dt2.getTime()||dt1.getTime()==dt2.getTime()) { 
			            return -1; 
			        } else { 
			            return 0; 
			        } 
			    } catch (Exception exception) { 
			        exception.printStackTrace(); 
			    } 
			    return 0; 
			} 
	};
	@Override
	protected Dialog onCreateDialog(int id) {
		Calendar d = Calendar.getInstance(Locale.CHINA);
		Date myDate = new Date();
		d.setTime(myDate);
		DatePickerDialog mDatePickerDialog = new DatePickerDialog(this,
				mDateSetListener,// 提供选中的日期时间
				// 截取年
				d.get(Calendar.YEAR),
				// 截取月
				 d.get(Calendar.MONTH),
				// 截取日
				d.get(Calendar.DAY_OF_MONTH));

		return mDatePickerDialog;
		
	};
	/**
	 * Turns the 0-based month and the day into a zero-padded yyyy-MM-dd string, shows it and sends
	 * it as u[birthday]. For example monthOfYear 2 and dayOfMonth 5 give "-03-05" after the year.
	 */
	public void butttext(int year, int monthOfYear, int dayOfMonth){
		
		mYear = year;
		String mm = null;
		// monthOfYear below 9 means months 1 to 9 once shifted and need a leading zero;
		// monthOfYear 9 becomes "10".
		if (monthOfYear < 9) {
			mMonth = (monthOfYear + 1);
			mm = "0" + mMonth;
		} else {
			mMonth = (monthOfYear + 1);
			mm = String.valueOf(mMonth);
		}
		String dd = null;
		if (dayOfMonth <= 9) {
			mDay = dayOfMonth;
			dd = "0" + mDay;
		} else {
			mDay = dayOfMonth;
			dd = String.valueOf(mDay);
		}
		mDay = dayOfMonth;
		nyr = String.valueOf(mYear) + "-" + mm + "-"
				+ dd;
		day_of_birthday.setText(nyr);
		Log.i("nyr", nyr);
		// This overwrites the shared name field; the update reply then reloads the profile through
		// the handler.
		name = "u[birthday]";
		map2.put(name, nyr);
		getData(map2);
	}

}
