/*
 * Collects a custom-order form and submits it. The form has a category picked from five check
 * boxes, a provider from a list fetched for that category, an address chosen on another screen, up
 * to three photos from the gallery or camera, and a message. The Intent extra "action" sets the
 * title, and the value "goods" also shows the ordered item. Listeners fill the fields add_id,
 * cmp_name, category_id and files, and saveFile reads them to build one multipart POST. Work done
 * on background threads reaches the UI only through handler messages, and the field back carries
 * the raw getData reply to the handler.
 */
package com.evretix.Vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.Activity.AddressActivity;
import com.evretix.View.HKImageView;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;
import com.evretix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakerOrderActivity extends Activity implements View.OnClickListener {
	/**
	 * Raw reply of the latest getData request, written on the worker thread and read later by
	 * handler case 2.
	 */
	String back;
	TextView tg_goodsname;
	TextView tg_goodsprice;
	TextView tg_goodsdsc;
	HKImageView tg_image;
	View tg_goods;
	ImageView backoff;
	View tg_address;
	View add_info;
	TextView tg_consignee;
	TextView tg_defaultaddress;
	TextView tg_mobile;
	TextView add_note;
	TextView leave_note;//留言
	TextView price;//定金
	TextView sure;
	/**
	 * Stays empty until an address returns from the address screen, and while empty check() blocks
	 * submission.
	 */
	String add_id="";
	/**
	 * Set when a provider row is tapped; an empty value stops submission with a prompt.
	 */
	String cmp_name="";
	CheckBox checkselect1;
	CheckBox checkselect2;
	CheckBox checkselect3;
	CheckBox checkselect4;
	CheckBox checkselect5;
	/**
	 * One more than the index of the checked box, so 1 to 5, and 0 while no box has been checked.
	 */
	int category_id;
	/**
	 * Position in this array defines the category number, so reordering the boxes changes the ids
	 * sent to the server.
	 */
	CheckBox[] check=new CheckBox[5];
	TextView brand_select;
	ListView brand_list;
	HomeAdapter ada;
	ImageView image1;
	ImageView image2;
	ImageView image3;
	String sid,uid;
	ImageDownLoader imageloader;
	/**
	 * Replaced as a whole by handler message 1; HomeAdapter reads this field directly, so it must
	 * not change off the main thread.
	 */
	List<HashMap<String, String>> brands;
	TextView title;
	String action;
	/**
	 * Local image paths in the order they were picked; a path's list index, not its slot, becomes
	 * its part name in the upload.
	 */
	private List<String> files;
	/**
	 * Body of the last upload reply, stored whatever the HTTP status.
	 */
	private String result;
	/**
	 * The %d is filled with the slot number, so slot 1 gives "/faceImage1.jpg" under the external
	 * storage root.
	 */
	private static final String IMAGE_FILE_NAME = "/faceImage%d.jpg";// 每个图片位一个文件
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int RESULT_REQUEST_CODE = 2;
	/**
	 * Order must match the dialog's which index: 0 opens the gallery, 1 the camera.
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	/**
	 * Slot 0 to 2 of the image view last tapped; it must be set before the dialog so the returned
	 * result marks the right view and file.
	 */
	private int img_num=0;
	/**
	 * Filled only for the "goods" action, otherwise sent as an empty part.
	 */
	String goods_id="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vip_maker_pay);
		title=(TextView) findViewById(R.id.title);
		// A value matching no case leaves the title from the layout.
		action=getIntent().getStringExtra("action");
		switch(action){
		case "goods":
			title.setText("定制详情");
			break;
		case "raw":
			title.setText("来料(物)私人定制");
			break;
		case "idea":
			title.setText("支持创意的私人定制");
			break;
		case "drawing":
			title.setText("基于图纸的私人定制");
			break;
		}
		// Must follow setContentView, because init looks up views in that layout.
		init();
	}

	/**
	 * 界面初始化及数据处理
	 * 
	 */
	private void init() {
		// Session values come from the "user" preferences, default to empty strings, and go with
		// every request.
		SharedPreferences shar=getSharedPreferences("user",MODE_PRIVATE);
		sid=shar.getString("sid","");
		uid=shar.getString("uid","");
		imageloader=new ImageDownLoader(this);
		tg_goods=findViewById(R.id.tg_goods);
		tg_goodsname=(TextView) findViewById(R.id.tg_goodsname);
		tg_goodsprice=(TextView) findViewById(R.id.tg_goodsprice);
		tg_goodsdsc=(TextView) findViewById(R.id.tg_goodsdsc);
		tg_image=(HKImageView) findViewById(R.id.tg_image);
		// Only the "goods" action shows the product block, with name, price and image from the
		// Intent and the description hidden.
		if(action.equals("goods")){
			tg_goods.setVisibility(View.VISIBLE);
			tg_goodsname.setText(getIntent().getStringExtra("goods_name"));
			tg_goodsprice.setText(getIntent().getStringExtra("goods_price"));
			tg_goodsdsc.setVisibility(View.GONE);
			goods_id=getIntent().getStringExtra("goods_id");
			setImageView(tg_image, getIntent().getStringExtra("url"));
		}
		backoff=(ImageView) findViewById(R.id.back);
		tg_address=findViewById(R.id.tg_address);
		add_info=findViewById(R.id.add_info);
		tg_consignee=(TextView) findViewById(R.id.tg_consignee);
		tg_mobile=(TextView) findViewById(R.id.tg_mobile);
		tg_defaultaddress=(TextView) findViewById(R.id.tg_defaultaddress);
		add_note=(TextView) findViewById(R.id.add_note);
		checkselect1=(CheckBox) findViewById(R.id.checkselect1);
		checkselect2=(CheckBox) findViewById(R.id.checkselect2);
		checkselect3=(CheckBox) findViewById(R.id.checkselect3);
		checkselect4=(CheckBox) findViewById(R.id.checkselect4);
		checkselect5=(CheckBox) findViewById(R.id.checkselect5);
		brand_select=(TextView) findViewById(R.id.brand_select);
		brand_list=(ListView) findViewById(R.id.brand_list);
		image1=(ImageView) findViewById(R.id.image1);
		image1.setOnClickListener(this);
		image2=(ImageView) findViewById(R.id.image2);
		image2.setOnClickListener(this);
		image3=(ImageView) findViewById(R.id.image3);
		image3.setOnClickListener(this);
		files = new ArrayList<String>();
		leave_note=(TextView) findViewById(R.id.leave_note);
		price=(TextView) findViewById(R.id.price);
		// Deposit label is fixed text, and the HTML colours only the prefix.
		price.setText(Html.fromHtml("<font color='#f17e56'>"+"定金:"+"</font>"+"￥10000.00"));
		sure=(TextView) findViewById(R.id.sure);
		sure.setOnClickListener(this);
		brand_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes brands, the same list the adapter renders, so row and provider
				// match.
				cmp_name=brands.get(position).get("custom_cmpy_name");
				brand_select.setText(cmp_name);
			}
		});
		backoff.setOnClickListener(this);
		tg_address.setOnClickListener(this);
		// Array is filled before the listeners are attached, since each listener searches it to
		// find its own index.
		check[0]=checkselect1;
		check[1]=checkselect2;
		check[2]=checkselect3;
		check[3]=checkselect4;
		check[4]=checkselect5;
		for(final CheckBox item:check){
			item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Acts like a radio group: checkfalse clears every box, and its false events
					// are ignored here. The tapped box is then rechecked and made unclickable, so
					// tapping it again cannot clear the selection.
					if(isChecked){
						checkfalse();
						buttonView.setChecked(true);
						buttonView.setClickable(false);
						// Finds this box's index, so the third box gives category_id 3, and
						// requests that category's provider list.
						for(int i=0;i<check.length;i++){
							if(check[i]==item){
								category_id=i+1;
								HashMap<String, String> map=new HashMap<String, String>();
								map.put("action", "order/custom");
								map.put("operation","business_list");
								map.put("category_id", category_id+"");
								map.put("session[sid]", sid);
								map.put("session[uid]", uid);
								getData(map);
								Log.i("map","category_id:"+(i+1)); 
							}
						}
					}
				}
			});
		}
	}

	/**
	 * The request runs off the main thread. Results come back only through the field back and
	 * through handler messages: 1 with a parsed provider list, 2 for add_order. A
	 * response without succeed == 1 posts nothing, so the old list stays on screen. JSON and IO
	 * errors are only printed.
	 */
	protected void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					back=new HttpUtils(MakerOrderActivity.this).lianJie(Constant.API, map,MakerOrderActivity.this);
					try {
						if(map.get("operation").equals("business_list")){
							// A new list is filled here; message 1 puts it in place of brands, which
							// the adapter reads directly, on the main thread.
							List<HashMap<String, String>> brands = new ArrayList<HashMap<String, String>>();
							// A reply missing status.succeed throws JSONException, which is only
							// printed.
							int success=new JSONObject(back).getJSONObject("status").getInt("succeed");
							if(success==1){
								JSONArray arr=new JSONObject(back).getJSONArray("data");
								for(int i=0;i<arr.length();i++){
									HashMap<String, String> hash=new HashMap<String, String>();
									// Each record must carry all seven keys; a missing one makes
									// getString throw, and the whole list is dropped with no
									// message posted.
									hash.put("id", arr.getJSONObject(i).getString("id"));
									hash.put("custom_cmpy_name", arr.getJSONObject(i).getString("custom_cmpy_name"));
									hash.put("cmpy_address", arr.getJSONObject(i).getString("cmpy_address"));
									hash.put("responsible", arr.getJSONObject(i).getString("responsible"));
									hash.put("responsible_tel", arr.getJSONObject(i).getString("responsible_tel"));
									hash.put("cmpy_phone", arr.getJSONObject(i).getString("cmpy_phone"));
									hash.put("c_id", arr.getJSONObject(i).getString("c_id"));
									brands.add(hash);
								}
								handler.obtainMessage(1, brands).sendToTarget();
							}
						}else	if(map.get("operation").equals("add_order")){
							// The reply stays in back for handler case 2 to parse on the main
							// thread.
							handler.sendEmptyMessage(2);
						}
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
	 * Created while the activity is built, so messages run on the main thread. What 0 shows a
	 * failure toast, 1 installs a provider list, and 2 and 100 open the order detail.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				Toast.makeText(MakerOrderActivity.this, "定制提交失败",Toast.LENGTH_SHORT).show();
				break;
			case 1:
				brands=(List<HashMap<String, String>>) msg.obj;
				// Adapter is created with the first list; later lists only trigger a redraw, since
				// the adapter reads brands itself.
				if(ada==null){
					ada=new HomeAdapter();
					brand_list.setAdapter(ada);
				}else{
					ada.notifyDataSetChanged();
				}
				break;
			case 2:
				try {
					// Re-parses the shared back field; any succeed value other than 1 does nothing
					// visible.
					if(new JSONObject(back).getJSONObject("status").getInt("succeed")==1){
						Toast.makeText(MakerOrderActivity.this, "定制提交成功",Toast.LENGTH_SHORT).show();
						// Order id comes from the first element of the data array, and that is
						// passed to the detail screen before this form closes.
						String order_id=new JSONObject(back).getJSONArray("data").getJSONObject(0).getString("order_id");
						Intent intent=new Intent(MakerOrderActivity.this,VipOrderDetailActivity.class);
						intent.putExtra("order_id", order_id);
						startActivity(intent);
						MakerOrderActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 100:
				Toast.makeText(MakerOrderActivity.this, "定制提交成功",Toast.LENGTH_SHORT).show();
				// This case gets the reply in msg.obj, and the local back hides the field of the
				// same name.
				String back=(String) msg.obj;
				try {
					String order_id=new JSONObject(back).getJSONArray("data").getJSONObject(0).getString("order_id");
					Intent intent=new Intent(MakerOrderActivity.this,VipOrderDetailActivity.class);
					intent.putExtra("order_id", order_id);
					startActivity(intent);
					MakerOrderActivity.this.finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Clears and re-enables all five boxes so the next tap can select any of them.
	 */
	private void checkfalse() {
		for(int y=0;y<check.length;y++){
			check[y].setChecked(false);
			check[y].setClickable(true);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// saveFile's IOException comes from building the request parts and is only printed, so the
		// user sees nothing.
		case R.id.sure:
			try {
				saveFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.tg_address:
			Intent intent=new Intent(MakerOrderActivity.this,AddressActivity.class);
			intent.putExtra("tt", "dd");
			// Request code 1024 is the one onActivityResult matches for the address reply.
			startActivityForResult(intent, 1024);
			break;
		case R.id.image1:
			// Slot is recorded before the dialog so the returned picture is tied to this view.
			img_num=0;
			showDialog();
			break;
		case R.id.image2:
			img_num=1;
			showDialog();
			break;
		case R.id.image3:
			img_num=2;
			showDialog();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case IMAGE_REQUEST_CODE://打开相册
			// Data is null when the picker is cancelled, and then nothing is added.
			if(data!=null){
				Log.i("获取图片", "12541231231231");
				 Uri uri = data.getData();  
				    String thePath = "";  
				    String uripath=uri.toString();
				    // A file URI gives its path directly, and a content URI is resolved through
				    // the media DATA column. Any other scheme leaves the path empty, and that
				    // empty path is still added.
				    if(uripath.startsWith("file")){
				    	thePath=uri.getPath();
				    }else if(uripath.startsWith("content")){
				        String[] projection = { MediaStore.Images.Media.DATA };  
				        Cursor cursor = super.managedQuery(uri, projection, null, null, null);  
				        if (cursor != null) {  
				            cursor.moveToFirst();  
				            int colunIndex = cursor  
				                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
				            thePath = cursor.getString(colunIndex);
				        }  
				    }
				    files.add(thePath);
					// Chosen slot gets a fixed icon background as a marker, not a preview of the
					// picture.
					if(img_num==0){
						image1.setBackgroundResource(R.drawable.icon);
					}else if(img_num==1){
						image2.setBackgroundResource(R.drawable.icon);
					}else if(img_num==2){
						image3.setBackgroundResource(R.drawable.icon);
					}
				/**
				 * 这里返回的data，并不是直接返回的图片，而是一个路径，
				 * 所以必须对这个路径进行解析。
				 */
			}
			break;
		case CAMERA_REQUEST_CODE://打开照相机
			// 取消拍照时图片位不变
			if (resultCode != RESULT_OK) break;
			if (Utils.hasSdcard()) {
				// The camera writes to the slot's own file in the storage root, so a new photo
				// replaces only that slot's last one.
				File tempFile = new File(Environment.getExternalStorageDirectory() + String.format(IMAGE_FILE_NAME, img_num));
				Log.i("faceimage", tempFile.getPath());
				String thePath = "";  
				// Uri.fromFile gives a file URI, so the path taken is the temp file's own path.
				Uri uri = Uri.fromFile(tempFile);
				String uripath=uri.toString();
				if(uripath.startsWith("file")){
					thePath=uri.getPath();
				}else if(uripath.startsWith("content")){
					String[] projection = { MediaStore.Images.Media.DATA };  
					Cursor cursor = super.managedQuery(uri, projection, null, null, null);  
					if (cursor != null) {  
						cursor.moveToFirst();  
						int colunIndex = cursor  
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
						thePath = cursor.getString(colunIndex);
					}  
				}
				files.add(thePath);
			} else {
				Toast.makeText(MakerOrderActivity.this, "未找到存储卡，无法存储照片！",
						Toast.LENGTH_LONG).show();
			}
			// Slot marker is set even when no storage card was found and no path was added.
			if(img_num==0){
				image1.setBackgroundResource(R.drawable.icon);
			}else if(img_num==1){
				image2.setBackgroundResource(R.drawable.icon);
			}else if(img_num==2){
				image3.setBackgroundResource(R.drawable.icon);
			}
			break;
		case 1024:
			// Only result code 12 carries an address; then the hint is hidden and the consignee,
			// address and phone are shown.
			if(resultCode==12){
				add_id=data.getStringExtra("addid");
				String add_name=data.getStringExtra("addname");
				String mobile=data.getStringExtra("mobile");
				String consignee=data.getStringExtra("consignee");
				Log.i("mobile", mobile);
				add_note.setVisibility(View.GONE);
				add_info.setVisibility(View.VISIBLE);
				tg_consignee.setText(consignee);
				tg_defaultaddress.setText(add_name);
				tg_mobile.setText(mobile);
			}
		}
	}
	/**
	 * Builds one img[i] file part per stored path, then the text parts. Message and provider name
	 * are encoded as UTF-8. The four user-chosen values are validated before any thread starts,
	 * and if validation fails nothing is sent.
	 */
	public void saveFile() throws IOException {
			final MultipartEntity entity= new MultipartEntity();
			for (int i = 0; i < files.size(); i++) {
				File myCaptureFile = new File(files.get(i));
				Log.i("files.url", files.get(i));
				FileBody fileBody = new FileBody(myCaptureFile,"image/jpeg");
				// Parts are numbered by list index, so two stored paths give img[0] and img[1]; a
				// path with no file is only logged.
				entity.addPart("img[" + i + "]", fileBody);
				if (!myCaptureFile.exists()) {
					Log.i("leslie--图片上传， 该路径没有图片", "file not exists");
				}
			}
			entity.addPart("action",new StringBody("order/custom"));
			entity.addPart("session[sid]",new StringBody(sid));
			entity.addPart("session[uid]",new StringBody(uid));
			entity.addPart("operation",new StringBody("add_order"));
			entity.addPart("address_id",new StringBody(add_id));
			entity.addPart("category_id",new StringBody(category_id+""));
			entity.addPart("goods_id",new StringBody(goods_id));
			Log.i("cmp_name", cmp_name);
			Log.i("user_message", leave_note.getText().toString());
			entity.addPart("cmp_name",new StringBody(cmp_name+"", Charset.forName("utf-8")));
			entity.addPart("user_message",new StringBody(leave_note.getText().toString(), Charset.forName("utf-8")));
			HashMap<String, String> map2=new HashMap<String, String>();
			map2.put("address_id",add_id);
			// Category 0 means no box checked and becomes "" so check() asks for a category.
			map2.put("category_id",category_id>0?category_id+"":"");
			map2.put("cmp_name",cmp_name+"");
			map2.put("user_message",leave_note.getText().toString());
			// Upload runs off the main thread, and its outcome comes back as handler message 0 or
			// 100.
			if(check(map2)){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Only succeed == 1 sets what to 100. Any other reply, no reply (null)
							// or an error posts a message with what 0, which tells of the failure.
							String re=uploadImage(Constant.API, entity);
							JSONObject json=new JSONObject(re);
							Message msg=new Message();
							if(json.getJSONObject("status").getInt("succeed")==1){
								msg.obj=re;
								msg.what=100;
							}
							handler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(0);
						}
					}
				}).start();
			}
	}

	/**
	 * Posts the given multipart entity and returns the body only for HTTP 200. Any other status,
	 * or a protocol or IO error, which is logged, returns null.
	 */
	public String uploadImage(String url, MultipartEntity entity)
			throws Exception {

			String s = null;
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			HttpResponse response;
			HttpContext httpContext = new BasicHttpContext();
			// Null entity sends nothing and returns null.
			if (entity != null) {
				// Both timeouts are given in milliseconds, so 1000000 allows about 16.7 minutes.
				client.getParams().setParameter("http.connection.timeout",
						1000000);
				client.getParams().setParameter("http.socket.timeout", 1000000);
				post.setEntity(entity);
				try {
					response = client.execute(post, httpContext);
					int status = response.getStatusLine().getStatusCode();
					result = EntityUtils.toString(response.getEntity(), "utf-8");
					if (status == HttpStatus.SC_OK) {
						Log.i("result", result);
						s = result;
					}
				} catch (ClientProtocolException e) {
					Log.i("ClientProtocolException", e.toString());
				} catch (IOException e) {
					Log.i("IOException", e.toString());
				}
			}
			return s;
	}
	/**
	 * Returns false at the first empty value after showing that field's prompt. Keys come in
	 * HashMap order, so when several values are empty, that order decides which prompt appears.
	 */
	public boolean check(HashMap<String, String> map2){
		for(String x:map2.keySet()){
			if(map2.get(x).equals("")){
				String msg=null;
				switch(x){
				case "user_message":
					msg="请留言";
					Toast.makeText(MakerOrderActivity.this, msg,Toast.LENGTH_SHORT).show();
					return false;
				case "category_id":
					msg="请选择定制品类";
					Toast.makeText(MakerOrderActivity.this, msg,Toast.LENGTH_SHORT).show();
					return false;
				case "cmp_name":
					msg="请选择品类服务商";
					Toast.makeText(MakerOrderActivity.this, msg,Toast.LENGTH_SHORT).show();
					return false;
				case "address_id":
					msg="请选择收货地址";
					Toast.makeText(MakerOrderActivity.this, msg,Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		return true;
	}
	public void uploadimg(){
		new MultipartEntity();
	}
	/**
	 * 显示选择对话框
	 */
	private void showDialog() {
		new AlertDialog.Builder(this)
				.setTitle("设置头像")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
							intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); // 设置文件类型
							MakerOrderActivity.this.startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
							break;
						case 1:
							Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// 判断存储卡是否可以用，可用进行存储
							if (Utils.hasSdcard()) {
								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Environment
												.getExternalStorageDirectory(),
												String.format(IMAGE_FILE_NAME, img_num))));
							}
							MakerOrderActivity.this.startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
							break;
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	/**
	 * List adapter over the brands field; it is set only after handler message 1 has assigned
	 * brands, so brands is never null when read.
	 */
	public class HomeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return brands.size();
		}

		@Override
		public Object getItem(int position) {
			return brands.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row id is the position, which also indexes brands.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				// Each row shows only the provider's name from the custom_cmpy_name key.
				View view = LayoutInflater.from(MakerOrderActivity.this).inflate(R.layout.textview, null);
				TextView text=(TextView) view.findViewById(R.id.text);
				text.setText(brands.get(position).get("custom_cmpy_name"));
			return view;
		}
	}
	/**
	 * Sets a cached bitmap at once; otherwise the loader fetches it and sets the view in its
	 * callback.
	 */
	private void setImageView(final ImageView imageView,String url){
		Bitmap bitmap = imageloader.getBitmapCache(url);
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
		}else{
			imageloader.loadImage(url, new ImageDownLoader.AsyncImageLoaderListener() {

				@Override
				public void onImageLoader(Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
