/*
 * Shows group-buy orders, stored as string maps, as list rows and wires each row's clicks. Unpaid
 * rows (pay_status "0") show order details and offer delete and checkout; paid rows show a
 * quantity-based discounted price and open group and order details. Share and delete requests go
 * through getData, which calls the API on a background thread and passes successful replies to
 * mHandler on the thread that created the adapter. The handler then opens the share sheet or
 * removes the deleted row and refreshes. Images come from the ImageDownLoader cache or from an
 * async download checked against the view's tag.
 */
package com.evretix.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.evretix.Activity.DetailActivity;
import com.evretix.Activity.GroupOrderActivity;
import com.evretix.Activity.OrderDetailActivity;
import com.evretix.alipay.PayMethodActivity;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class groupshopingAdapter extends BaseAdapter {
	Context context;
	/**
	 * The caller's list reference; the delete handler removes rows from it directly.
	 */
	ArrayList<HashMap<String, String>> list;
	ImageDownLoader imageloader;
	HashMap<String, String> map, map1;
	SharedPreferences sh;
	Boolean set = false;
	Boolean isSelect = false;
	private LayoutInflater mInflater;
	String imageUrl;
	public groupshopingAdapter(Context context,
			ArrayList<HashMap<String, String>> list) {
		this.context = context;
		this.list = list;
		imageloader = new ImageDownLoader(context);
		// The "user" preferences supply the session sid sent with every share and delete request.
		sh = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Finds each row's views once and caches them in the tag, so recycled rows skip the
		// lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.groupshopingitem, null);
			viewHolder.gsimageview = (ImageView) convertView
					.findViewById(R.id.gsimageview);
			viewHolder.gs_buff = (ImageView) convertView
					.findViewById(R.id.gs_buff);
			viewHolder.gsbtn1 = (TextView) convertView.findViewById(R.id.gsbtn1);
			viewHolder.gsbtn2 = (TextView) convertView.findViewById(R.id.gsbtn2);
			viewHolder.gsitem_0 = (TextView) convertView.findViewById(R.id.gsitem_0);
			viewHolder.gsitem_1 = (TextView) convertView.findViewById(R.id.gsitem_1);
			viewHolder.gsitem_2 = (TextView) convertView.findViewById(R.id.gsitem_2);
			viewHolder.gsitem_3 = (TextView) convertView.findViewById(R.id.gsitem_3);
			viewHolder.gsitem_4 = (TextView) convertView.findViewById(R.id.gsitem_4);
			viewHolder.gsitem_5 = (TextView) convertView.findViewById(R.id.gsitem_5);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Log.i("adapter", "item");
		//订单的数据
		if(list.get(position).get("pay_status").equals("0")){
			viewHolder.gsitem_0.setText(list.get(position).get("goods_name"));
			viewHolder.gsitem_1.setText("订单号:" + list.get(position).get("id"));
			viewHolder.gsitem_2.setText("品牌:" + list.get(position).get("goodscnt"));
			viewHolder.gsitem_3.setText("商品: X " + list.get(position).get("goodscnt"));
			viewHolder.gsitem_4.setText("运费:" + list.get(position).get("market_price"));
			viewHolder.gsitem_5.setText("原价:￥" + list.get(position).get("goods_price"));
		}else{
			//按购买数量计算折后价格
			double  j=0;
			viewHolder.gsitem_0.setText(list.get(position).get("goods_name"));
			viewHolder.gsitem_1.setText("订单号:" + list.get(position).get("id"));
			viewHolder.gsitem_2.setText("购买数量:" + list.get(position).get("goodscnt"));
			viewHolder.gsitem_3.setText("商品单价:" + list.get(position).get("goods_price"));
			// For paid rows, goodscnt and goods_price must parse as numbers, or parseInt and
			// parseDouble throw.
			int num=Integer.parseInt(list.get(position).get("goodscnt"));
			double price=Double.parseDouble(list.get(position).get("goods_price"));
			if(num>=21){
				j=Math.ceil(price*0.93);
			}else if(num>=14){
				j=Math.ceil(price*0.95);
			}else if(num>=7){
				j=Math.ceil(price*0.97);
			}else{
				j=price;
			}
			// j is a double, so the label shows a trailing ".0", as in "折后价格:97.0".
			viewHolder.gsitem_4.setText("折后价格:" + j);
			viewHolder.gsitem_5.setText("原价:￥" + list.get(position).get("goods_price"));
		}
		String url=list.get(position).get("goods_img");
		Log.i("url", url);
		viewHolder.gsimageview.setTag(url);
		setImageView(viewHolder.gsimageview, url);
		if(list.get(position).get("pay_status").equals("0")){
			viewHolder.gsbtn1.setText("删除订单");
			viewHolder.gsbtn2.setText("前往结算");
		}else{
			viewHolder.gsbtn1.setText("团购详情");
			viewHolder.gsbtn2.setText("订单详情");
		}
		String group_status=list.get(position).get("group_status");
		// Status 1, 3 and 4 pick the in-progress, failed and succeeded badges; other values set no
		// badge here.
		if(group_status.equals("1")){
			viewHolder.gs_buff.setBackgroundResource(R.drawable.tg_midle);
		}else if(group_status.equals("3")){
			viewHolder.gs_buff.setBackgroundResource(R.drawable.tg_fail);
		}else if(group_status.equals("4")){
			viewHolder.gs_buff.setBackgroundResource(R.drawable.tg_success);
		}
		// 点团购状态图标分享这个团 (服务器回团购链接和二维码, 见 mHandler 的分享)
		viewHolder.gs_buff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The uid comes from the row and the sid from preferences. The row argument is
				// null because a share reply removes nothing.
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("action", "order/groupShop");
				map.put("operation", "share");
				map.put("session[uid]", list.get(position).get("uid"));
				map.put("session[sid]",sh.getString("sid", ""));
				map.put("group_id", list.get(position).get("id"));
				getData(map, null);
			}
		});
		viewHolder.gsimageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the image opens the product page for the row's goods_id.
				Intent intent=new Intent(context,DetailActivity.class);
				intent.putExtra("id", list.get(position).get("goods_id"));
				context.startActivity(intent);
			}
		});
		viewHolder.gsbtn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads pay_status when the button is clicked, using the position captured when
				// this row was last bound.
				if(list.get(position).get("pay_status").equals("0")){
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("action", "order/groupShop");
					map.put("operation", "group_delete");
					map.put("session[uid]", list.get(position).get("uid"));
					map.put("session[sid]",sh.getString("sid", ""));
					map.put("group_id", list.get(position).get("id"));
					Log.i("gsdelete", map.toString());
					// The request carries its own row, so on success the handler removes that row
					// even when other deletes are pending.
					getData(map, list.get(position));
				}else{
					// For paid orders this button opens the group-buy view for order_id.
					Intent intent=new Intent(context,GroupOrderActivity.class);
					intent.putExtra("order_id", list.get(position).get("order_id"));
					context.startActivity(intent);
					Log.i("order_id", list.get(position).get("order_id"));
				}
			}
		});
		viewHolder.gsbtn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unpaid orders go to payment with "gou" set to "tg"; paid orders open the order
				// details.
				if(list.get(position).get("pay_status").equals("0")){
					Intent intent=new Intent(context,PayMethodActivity.class);
					intent.putExtra("order_id", list.get(position).get("order_id"));
					Log.i("order_id", list.get(position).get("order_id"));
					intent.putExtra("gou", "tg");
					context.startActivity(intent);
				}else{
					Intent intent=new Intent(context,OrderDetailActivity.class);
					intent.putExtra("order_id", list.get(position).get("order_id"));
					context.startActivity(intent);
				}
				
			}
		});

		return convertView;
	}
	/**
	 * Runs the request off the main thread and posts the raw reply with the message. A group_delete
	 * success posts message 2 with the row, and any other order/groupShop success posts message 1.
	 * Network errors, JSON errors and a succeed value other than 1 post nothing.
	 */
	protected void getData(final HashMap<String, String> map, final HashMap<String, String> row) {
		new Thread(new Runnable() {

			// Holds the parsed succeed flag; each call builds a new Runnable, so requests do not
			// share it.
			private int success;

			@Override
			public void run() {
				try {
					HttpUtils ht=new HttpUtils(context);
					// A null reply posts nothing, and neither do network exceptions, which are
					// only printed.
					String back=ht.lianJie(Constant.API, map, context);
					if(back!=null){
						try {
							
							// Only order/groupShop requests are handled; replies to any other
							// action are dropped.
							if(map.get("action").equals("order/groupShop")){
								if(map.get("operation").equals("group_delete")){
									success=new JSONObject(back).getJSONObject("status").getInt("succeed");
									if(success==1){
										// The array order, reply then row, is what case 2 in
										// mHandler unpacks.
										mHandler.obtainMessage(2, new Object[] { back, row }).sendToTarget();
									}
								}else{
									success=new JSONObject(back).getJSONObject("status").getInt("succeed");
									if(success==1){
										mHandler.obtainMessage(1, back).sendToTarget();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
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
	 * The no-argument Handler binds to the Looper of the thread that creates the adapter.
	 * handleMessage runs there, so it can touch views and the list. It parses the reply again.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://分享
				try {
					// The share reply is parsed for data.url and data.img, and the image path is
					// prefixed with the server URL to build the QR code address.
					String url=new JSONObject((String) msg.obj).getJSONObject("data").getString("url");
					String qrc=Constant.ServerURL+new JSONObject((String) msg.obj).getJSONObject("data").getString("img");
					Log.i("url", url);
					Log.i("qrc", qrc);
					showShare(url,qrc);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2://删除订单
				try {
					Object[] reply=(Object[]) msg.obj;
					// Shows the server's data.msg text as a toast before removing the row.
					String tips=new JSONObject((String) reply[0]).getJSONObject("data").getString("msg");
					Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
					// ArrayList.remove(Object) drops the first element equal to the row and does
					// nothing if no element matches.
					list.remove(reply[1]);
					// Redraws the list so the removed order disappears.
					notifyDataSetChanged();
				}catch (JSONException e) {
					e.printStackTrace();
				}	
				break;
			}
		};
	};
	/**
	 * Initialises the share library on each call and then opens its one-key share sheet with the
	 * group link and the QR image.
	 */
	private void showShare(String url,String qrc) {
		ShareSDK.initSDK(context);
	    OnekeyShare oks = new OnekeyShare();
	    oks.setTitleUrl(url+"");
	    //分享标题
	    oks.setTitle("团购参与");
	    oks.setText("APP连接: https://"+url+"\n");
	    oks.setImageUrl(qrc);
		oks.show(context);
		}

	/**
	 * Caches one row's views after the first inflate; getView fills them on every bind.
	 */
	class ViewHolder {
		private ImageView gsimageview;
		TextView gsbtn1, gsbtn2;
		private TextView gsitem_0,gsitem_1,gsitem_2,gsitem_3,gsitem_4,gsitem_5;
		private ImageView gs_buff;
	
	}
	/**
	 * A cached bitmap is shown at once. Otherwise the bitmap is set when the download callback
	 * fires, if the (recycled) view is still tagged with this url.
	 */
	private void setImageView(final ImageView imageView, final String url) {
		  Bitmap bitmap = imageloader.getBitmapCache(url);
		  if(bitmap!=null){
		      imageView.setImageBitmap(bitmap);
		  }else{
		// 加载这张图片
			imageloader
				.loadImage(
						url,
						new ImageDownLoader.AsyncImageLoaderListener() {
							@Override
							public void onImageLoader(Bitmap bitmap) {
								if(url.equals(imageView.getTag())){
									imageView.setImageBitmap(bitmap);
								}
							}
						});
		  }
	 }
}
