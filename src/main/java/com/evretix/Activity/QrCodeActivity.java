/*
 * Shows a goods item's QR code and barcode images and lets the user save either one to external
 * storage. onCreate starts two background requests that carry the goods id from the intent. Each
 * worker thread posts its JSON reply to mHandler. On the main thread, mHandler builds the image
 * URL and a file name, then fills the matching ImageView from the loader's cache or from an async
 * download. A long press on either image opens a confirm dialog that writes the loaded bitmap as a
 * JPEG, and any touch that no view handles closes the screen.
 */
package com.evretix.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeActivity extends Activity {
	
	ImageView qrc_image, bar_image;
	ImageDownLoader loader;
	String imageUrl;
	Bitmap qrc_bitmap, bar_bitmap;
	String response;
	byte[] data;
	int success1, success2;
	/**
	 * External storage root with a trailing slash, so a file name is appended directly to form the
	 * full path.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	/**
	 * Set by mHandler from the last URL segment with a "qrc" or "bar" prefix; both stay null until
	 * a reply arrives, and the save dialogs read them.
	 */
	String qrc_name, bar_name;
	
	/**
	 * Built during field initialization on the main thread, so the no-argument Handler posts to
	 * the main looper and handleMessage may touch the views. Messages with what 0, sent when the
	 * server did not report success, match no case and are dropped.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				try{
					JSONObject rs = new JSONObject((String) msg.obj);
					success1 = rs.getJSONObject("status").getInt("succeed");			
					if(success1 == 1){
						String url = rs.getJSONObject("data").getString("url");
						String imageUrl = Constant.ServerURL + url;
						// Example: a url of "/upload/a1.png" gives the segment "a1.png" and
						// qrc_name "qrca1.png".
						int index = imageUrl.lastIndexOf("/");
						qrc_name = "qrc" + imageUrl.substring(index + 1);
						try {
							// A cache hit shows the image at once; otherwise the listener stores
							// and shows the bitmap when the download ends, and until then
							// qrc_bitmap stays null, so a save request does nothing.
							qrc_bitmap = loader.getBitmapCache(imageUrl);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(qrc_bitmap != null){
							qrc_image.setImageBitmap(qrc_bitmap);
						}else{
							loader.loadImage(imageUrl, new ImageDownLoader.AsyncImageLoaderListener() {
								
								@Override
								public void onImageLoader(Bitmap bitmap) {
									qrc_bitmap = bitmap;
									qrc_image.setImageBitmap(bitmap);
								}
							});
						}
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
				break;
			case 2:
				try{
					JSONObject rs = new JSONObject((String) msg.obj);
					// The status is not rechecked here because getData sends what 2 only after a
					// success status for the barcode request.
					String url = rs.getJSONObject("data").getString("url");
					String imageUrl = Constant.ServerURL + url;
					int index = imageUrl.lastIndexOf("/");
					bar_name = "bar" + imageUrl.substring(index + 1);
					bar_bitmap = loader.getBitmapCache(imageUrl);
					if(bar_bitmap != null){
						bar_image.setImageBitmap(bar_bitmap);
					}else{
						loader.loadImage(imageUrl, new ImageDownLoader.AsyncImageLoaderListener() {
							
							@Override
							public void onImageLoader(Bitmap bitmap) {
								bar_bitmap = bitmap;
								bar_image.setImageBitmap(bitmap);
							}
						});
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
		// The same goods id goes into both requests, which differ only in operation: "add" for the
		// QR code and "barcode" for the barcode, and that operation also decides the message code
		// in getData.
		String id = getIntent().getStringExtra("id");
		qrc_image = (ImageView)findViewById(R.id.qrc_image);
		bar_image = (ImageView)findViewById(R.id.bar_image);
		loader = new ImageDownLoader(this);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "goodsInfo/qrCode");
		map.put("operation", "add");
		map.put("goods_id", id);
		getData(map);
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("action", "goodsInfo/qrCode");
		map1.put("operation", "barcode");
		map1.put("goods_id", id);
		getData(map1);
		qrc_image.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {			
				qrc_dialog();
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
		bar_image.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				bar_dialog();
				return false;
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	/**
	 * Runs one request per call on a new thread; the reply goes to mHandler with what 1 or 2 only
	 * when status.succeed is 1, and with what 0 otherwise. Network and JSON errors are logged and
	 * send nothing, which leaves that image empty.
	 */
	private void getData(final HashMap<String, String> map){
		new Thread(new Runnable(){
			public void run(){
				try {
					// both requests run at once, so each message carries its own response
					String result = new HttpUtils(QrCodeActivity.this).lianJie(Constant.API, map, QrCodeActivity.this);
					response = result;
					try {
						Message msg = new Message();					
						if(map.get("operation").equals("add")){
							int success = new JSONObject(result).getJSONObject("status").getInt("succeed");
							if(success == 1){
								msg.what = 1;
							}
						}else if(map.get("operation").equals("barcode")){
							int success = new JSONObject(result).getJSONObject("status").getInt("succeed");
							if(success == 1)
								msg.what = 2;
						}			
						msg.obj = result;
						mHandler.sendMessage(msg);			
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

	protected void qrc_dialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(QrCodeActivity.this);
		builder.setTitle("提示").setMessage("保存图片")
		.setNegativeButton("确定", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				// If the image has not arrived, qrc_name may still be null and the path ends in
				// "null", but saveFile returns early on the null bitmap.
				String fileName = ALBUM_PATH + qrc_name;
				Log.i("bar", fileName);
				try {  
					saveFile(qrc_bitmap, fileName);  
				} catch (IOException e) {                             
					e.printStackTrace();  
				}  			
			}		   
		}).show();
	}

	protected void bar_dialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(QrCodeActivity.this);
		builder.setTitle("提示").setMessage("保存图片")
		.setNegativeButton("确定", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				String fileName = ALBUM_PATH + bar_name;
				Log.i("bar", fileName);
				try {  
					saveFile(bar_bitmap, fileName);  
				} catch (IOException e) {                             
					e.printStackTrace();  
				}  			
			}		   
		}).show();
	}

	/**
	 * Writes bm as JPEG at quality 80 to fileName, creating the storage root folder if it is
	 * absent, and confirms with a toast. It is called from the dialog click on the main thread, so
	 * the toast can be shown directly.
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {  
		// nothing to save while the image has not been loaded yet
		if(bm == null){
			return;
		}
		File dirFile = new File(ALBUM_PATH);  
		if(!dirFile.exists()){              
			dirFile.mkdir();  
		}  
		File myCaptureFile = new File(fileName);  
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));  
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
		bos.flush();  
		bos.close();  
		Log.i("save", fileName);
		Toast.makeText(QrCodeActivity.this, "保存图片成功", Toast.LENGTH_SHORT).show();
	}
}
