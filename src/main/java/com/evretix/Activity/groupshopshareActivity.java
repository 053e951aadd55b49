/*
 * Lets the user set up a group-buy order for one product and, on success, passes the new order to
 * the payment screen. init fills the views from the launching intent and the stored session. The
 * click handlers and onActivityResult keep the count, duration, coupon, address, attributes and
 * invoice fields in instance state. The start button sends these fields through getData, which
 * posts the server reply to handler on the UI thread. The handler then either opens
 * PayMethodActivity with the order id and total or shows the server's error text. A request needs
 * a chosen address and a non-null gdesc, and both of these arrive only through onActivityResult.
 */
package com.evretix.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.evretix.View.HKImageView;
import com.evretix.alipay.PayMethodActivity;
import com.evretix.common.OrderList;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class groupshopshareActivity extends BaseActivity implements View.OnClickListener {
	SharedPreferences shar;
	ImageButton tg_edit;
	ImageDownLoader loader;
	TextView tg_goodsname,tg_goodsprice,tg_goodsdsc,tex1,tex2,tex3,butt1_shop,butt2_shop,
	butt3_shop,butt4_shop,butt5_shop,butt6_shop,edit_shop,edit2_shop,edit3_shop,tg_num,tg_paid,
	add_note,tg_consignee,tg_mobile,tg_defaultaddress,button1,tg_rule;
	HKImageView tg_image;
	String id,sid,uid,url;
	/**
	 * goods_num is the order quantity. It starts at 1 in init and the minus button never takes it
	 * below 1. Cash_Coupon starts at 0 and the minus button keeps it at 0 or above.
	 */
	int goods_num,Cash_Coupon=0;
	String buy_cnt;
	/**
	 * limit_days moves in steps of 0.5 between 0.5 and 3.0, because the plus button adds while the
	 * value is at most 2.5, so 2.5 becomes 3.0 and then stops. price is the unit price parsed from
	 * the goods_price extra, and it is replaced by any attribute result.
	 */
	double limit_days=0.5,price;
    CheckBox tg_shippay;
    Boolean isSelect=false;
    View add_info,tg_address,fapiao;
	/**
	 * add_id stays null until an address comes back, which is what check tests. The invoice fields
	 * start empty and are sent as empty strings unless the invoice screen returns radio "1".
	 */
	String add_id,gdesc,inv_content="",inv_type="",inv_payee="";
	EditText user_message;
	/**
	 * Written by the worker thread in getData and read by handler case 4, so the handler parses
	 * the latest reply.
	 */
	String response;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.grouping_popup);
		initTitleBar(R.drawable.back,"发起团购", 0,R.drawable.sousuot);
		init();

		button1=(TextView) findViewById(R.id.button1_popup);
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// check covers only the address. The gdesc test below blocks the request when no
				// attributes have been chosen yet.
				if(check()){
					HashMap<String,String> map=new HashMap<String,String>();
					map.put("action", "order/groupShop");
					map.put("operation", "start");
					map.put("session[uid]",uid);
					map.put("session[sid]",sid);
					map.put("goods_id",id);
					map.put("address_id",add_id);
					// The count comes from goods_num, not from the buy_cnt field set by request
					// 56.
					map.put("buy_cnt", goods_num+"");
					// Sent as the double's text, so 1.5 days becomes "1.5".
					map.put("limit_days",limit_days+"");
					map.put("gdesc", gdesc);
					map.put("inv_content",inv_content);
					map.put("inv_type",inv_type);
					map.put("user_message", user_message.getText().toString());
					map.put("inv_payee",inv_payee);
					// 日志中不输出会话密钥
					HashMap<String,String> logMap=new HashMap<String,String>(map);
					logMap.remove("session[sid]");
					Log.i("startgs", logMap.toString());

					if (gdesc==null) {
						Toast.makeText(groupshopshareActivity.this, "请查看并选择你的商品属性", Toast.LENGTH_SHORT).show();
					}else {						
					button1.setClickable(false); // 回复到达前不再发起 (消息 5 恢复)
					getData(map);
					}
				}
			}
		});
		     
	}
	/**
	 * The network call runs on a worker thread. The reply goes to the UI thread through handler,
	 * and message 5 follows every call, whatever its outcome, to give the start button back.
	 */
	public void getData(final HashMap<String,String> map){
		new Thread(new Runnable() {						
			@Override
			public void run() {
			
				try {
					  HttpUtils http= new HttpUtils(groupshopshareActivity.this);
					response=http.lianJie(Constant.API, map,groupshopshareActivity.this);
					Message msg=new Message();
					// The start button always sets this action and operation, so what is 4 here.
					// Any other map would leave what at 0, and the handler ignores that value.
					if(map.get("action").equals("order/groupShop") 
							&& map.get("operation").equals("start")){
						msg.what=4;
						msg.obj=response;
					}
					
					// A null reply sends nothing except message 5, so the button comes back
					// without a toast.
					if(response!=null)
						handler.sendMessage(msg);
										
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			
				handler.sendEmptyMessage(5);
			}			
		}).start();
	}
	Handler handler = new Handler()   {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){			
			case 4:
				try {
					// The reply needs status.succeed equal to 1, and any other value shows
					// status.error_desc. A reply missing these keys throws JSONException, which is
					// only printed, so the screen stays as it was.
					if(new JSONObject(response).getJSONObject("status").getInt("succeed")==1){
					
						JSONObject result=new JSONObject(response).getJSONObject("data");
						//   new一个javaBean对象
						OrderList orderlist = new OrderList();
						// The order id is read from data.goods_list, which fastjson parses into
						// OrderList. This replaces the object created on the previous line.
						orderlist=JSON.parseObject(result.getString("goods_list"), OrderList.class);
						
						Intent intent=new Intent(groupshopshareActivity.this,PayMethodActivity.class);
						intent.putExtra("gou", "tg");
						// The total is the current count times the unit price with two decimals,
						// e.g. 3 × 20.1 gives "60.30".
						intent.putExtra("order_amount",String.format(Locale.US, "%.2f", goods_num*price));//订单的总金额
						intent.putExtra("order_id",orderlist.getOrder_id() );
						startActivity(intent);
						// finish removes this form from the back stack once the payment screen is
						// started.
						finish();
					}else{
						String error_desc=new JSONObject(response).getJSONObject("status").getString("error_desc");
						Toast.makeText(groupshopshareActivity.this, error_desc, Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 5:
				// Re-enables the start button after a reply or after a network exception.
				button1.setClickable(true);
				break;
		}
		super.handleMessage(msg);
	}	
	};
	 //检测是否已选择收货地址
	public boolean check(){
		boolean flag=false;
			if(add_id!=null){
				flag=true;
				Log.i("check()", "true");
			}else{
				Log.i("check()", "false");
				Toast.makeText(this, "请选择收货地址", Toast.LENGTH_SHORT).show();
			}
		return flag;				
}
 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null){	
			// Request 1024 is shared by the address screen and the goods detail screen. Result
			// code 12 brings back an address, and 45 brings back attributes, count and price.
			if(requestCode == 1024){
				if(resultCode == 12){
					add_id=data.getStringExtra("addid");
					String add_name=data.getStringExtra("addname");
					String mobile=data.getStringExtra("mobile");
					String consignee=data.getStringExtra("consignee");
					// Swaps the "choose an address" note for the filled address block.
					add_note.setVisibility(View.GONE);
					add_info.setVisibility(View.VISIBLE);
					tg_consignee.setText(consignee);
					
					tg_defaultaddress.setText(add_name);
					tg_mobile.setText(mobile);
				}else if(resultCode == 45){
					gdesc=data.getStringExtra("gdesc");
					// The count and price come back as strings. Integer.parseInt and
					// Double.parseDouble throw NumberFormatException if a value is not numeric.
					goods_num=Integer.parseInt(data.getStringExtra("goods_num"));				
					tg_goodsprice.setText(data.getStringExtra("goods_price"));
					price = Double.parseDouble(data.getStringExtra("goods_price"));
					edit_shop.setText(goods_num+"");
					// Semicolons become line breaks only for display, so "a;b" shows on two lines.
					// The unchanged gdesc is the value that gets sent.
					String gds=gdesc.replaceAll(";", "\n");
					tg_num.setText(Html.fromHtml("共<font color='white'>" + goods_num+ "</font>件商品"));
					tg_paid.setText(Html.fromHtml("合计:<font color='white'>￥" + goods_num*price + "</font>"));
					tg_goodsdsc.setText(gds);
				}
			}else if(requestCode == 56){
				// Request 56 stores attributes, puts the count in buy_cnt and re-enables the start
				// button.
				gdesc=data.getStringExtra("gdesc");
				buy_cnt=data.getStringExtra("number");			
				button1.setClickable(true);
				}else if(requestCode == 8888){
				// Invoice values are replaced only when radio is "1". Otherwise the earlier
				// values, initially empty, stay in place.
				if(data.getStringExtra("radio").equals("1")){
					inv_content=data.getStringExtra("inv_content");
					inv_type=data.getStringExtra("inv_type");
					inv_payee=data.getStringExtra("inv_payee");
				}
			
			}
		}
	}
		
		
		

	@Override
	public void onClick(View v) {
		Intent intent1;
		switch (v.getId()) {
		case R.id.butt1_shop:			
			// At goods_num 1 the test fails and nothing changes.
			if (goods_num > 1) {
				goods_num--;
				edit_shop.setText(goods_num+"");
				tg_num.setText(Html.fromHtml("共<font color='white'>" + goods_num+ "</font>件商品"));
				// The total label shows the raw double product. For example, a count of 3 at price
				// 20.0 shows ￥60.0, unlike the two-decimal string sent to payment.
				tg_paid.setText(Html.fromHtml("合计:<font color='white'>￥" + goods_num*price + "</font>"));
				}
			break;
		case R.id.butt2_shop:
			// The count has no upper limit.
			goods_num++;	
			edit_shop.setText(goods_num+"");			
			tg_num.setText(Html.fromHtml("共<font color='white'>" + goods_num+ "</font>件商品"));
			tg_paid.setText(Html.fromHtml("合计:<font color='white'>￥" + goods_num*price + "</font>"));
			break;		
		case R.id.tg_address:
			Intent intent3 = new Intent(this,AddressActivity.class);
			intent3.putExtra("tt", "dd");
			startActivityForResult(intent3,1024);
				break;
		case R.id.tg_edit:
			Intent intent2=new Intent(this,GoodsDetailActivity.class);
			intent2.putExtra("id", id);
			intent2.putExtra("MODE", "tg");
			intent2.putExtra("action","share" );
			intent2.putExtra("num", goods_num+"");
			intent2.putExtra("gdesc",gdesc);
			// Uses request 1024 like the address picker. The result code tells the two apart in
			// onActivityResult.
			startActivityForResult(intent2, 1024);
			break;
		case R.id.butt3_shop:
			if (limit_days > .5) {
				limit_days-=.5;
				edit2_shop.setText(limit_days+"");
			}
			break;
		case R.id.butt4_shop:
			if (limit_days <=2.5) {
				limit_days+=.5;
				edit2_shop.setText(limit_days+"");
			}
			break;		
		case R.id.fapiao:
			 intent1 = new Intent(this,ReceiptActivity.class);
		    startActivityForResult(intent1,8888);			
			break;
		case R.id.butt5_shop:			
			if (Cash_Coupon > 0) {
				Cash_Coupon--;
				edit3_shop.setText(Cash_Coupon+"");			
			}
			break;
		case R.id.butt6_shop:
			// At 5 the test still passes, so the highest value is 6.
			if (Cash_Coupon <=5) {
				Cash_Coupon ++;
				edit3_shop.setText(Cash_Coupon+"");
			}
			break;
			case R.id.search:
				Intent	intent = new Intent(groupshopshareActivity.this, SearchActivity.class);
				startActivity(intent);
				break;
		default:
			break;
		}
	}
	public void init(){
		// sid and uid default to "" when no session is stored, and are sent as they are.
		shar = getSharedPreferences("user", MODE_PRIVATE);
		loader=new ImageDownLoader(this);
		sid=shar.getString("sid", "");
		uid=shar.getString("uid", "");
		// goods_id, url, goods_name and goods_price all come from the launching intent.
		id=getIntent().getStringExtra("goods_id");
		url=getIntent().getStringExtra("url");
		
		ib_Right_tow=(ImageButton) findViewById(R.id.tv_Right_tow);
		 ib_Right_tow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(groupshopshareActivity.this,SearchActivity.class);
				startActivity(intent);
			}
		});	
		 
		 ib_Left=(ImageButton) findViewById(R.id.tv_Left);
		 ib_Left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});	
		
		tg_image=(HKImageView) findViewById(R.id.tg_image);		
		tg_goodsname=(TextView) findViewById(R.id.tg_goodsname);
		tg_goodsname.setText(getIntent().getStringExtra("goods_name"));
		tg_goodsprice=(TextView) findViewById(R.id.tg_goodsprice);
		tg_goodsprice.setText("￥"+getIntent().getStringExtra("goods_price"));
		tg_goodsdsc=(TextView) findViewById(R.id.tg_goodsdsc);
		tex1=(TextView) findViewById(R.id.tex1);
		tex2=(TextView) findViewById(R.id.tex2);
		tex3=(TextView) findViewById(R.id.tex3);
		// A missing or non-numeric goods_price extra throws here and stops onCreate.
		price = Double.parseDouble(getIntent().getStringExtra("goods_price"));
		DecimalFormat df=new DecimalFormat("######0.00");
		// Tier prices round up with Math.ceil and print as doubles. At price 10.5 the three lines
		// show 11.0, 10.0 and 10.0.
		tex1.setText(Html.fromHtml("<font color='#f17e56'>团</font> 满7个单位数量￥"+Math.ceil(price*0.97) ));
		tex2.setText(Html.fromHtml("<font color='#f17e56'>购</font> 满14个单位数量￥"+Math.ceil(price*0.95) ));
		tex3.setText(Html.fromHtml("<font color='#f17e56'>价</font> 满21个单位数量￥"+Math.ceil(price*0.93) ));
		// Set before the summary labels at the end of init read it.
		goods_num=1;
		butt1_shop=(TextView)findViewById(R.id.butt1_shop);
		butt1_shop.setOnClickListener(this);
		edit_shop=(TextView) findViewById(R.id.edit_shop);
		butt2_shop=(TextView) findViewById(R.id.butt2_shop);
		butt2_shop.setOnClickListener(this);		
		edit_shop.setText(goods_num+"");
		tg_edit=(ImageButton) findViewById(R.id.tg_edit);
		tg_edit.setOnClickListener(this);
		
		// A cached bitmap is shown at once. Otherwise the image loads asynchronously and is set in
		// the callback.
		Bitmap bitmap=loader.getBitmapCache(url);	
		if(bitmap!=null){
			tg_image.setImageBitmap(bitmap);
		}else{
			loader.loadImage(url, new ImageDownLoader.AsyncImageLoaderListener() {
				
				@Override
				public void onImageLoader(Bitmap bitmap) {
					tg_image.setImageBitmap(bitmap);

				}
			});
		}
		add_info=(RelativeLayout)findViewById(R.id.add_info);
		add_note=(TextView) findViewById(R.id.add_note);
		tg_consignee=(TextView)findViewById(R.id.tg_consignee);
		tg_mobile=(TextView) findViewById(R.id.tg_mobile);
		tg_defaultaddress=(TextView)findViewById(R.id.tg_defaultaddress);
		tg_address=findViewById(R.id.tg_address);
		tg_address.setOnClickListener(this);
		butt3_shop=(TextView)findViewById(R.id.butt3_shop);
		butt3_shop.setOnClickListener(this);
		edit2_shop=(TextView) findViewById(R.id.edit2_shop);
		butt4_shop=(TextView) findViewById(R.id.butt4_shop);
		butt4_shop.setOnClickListener(this);
				
		tg_shippay=(CheckBox) findViewById(R.id.tg_shippay);
		tg_shippay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
				   isSelect=true;
			   }else{
				   isSelect=false;
			   }
				
			}
		});
		         fapiao=findViewById(R.id.fapiao);
		         fapiao.setOnClickListener(this);
		user_message=(EditText) findViewById(R.id.user_message);
		butt5_shop=(TextView)findViewById(R.id.butt5_shop);
		butt5_shop.setOnClickListener(this);
		edit3_shop=(TextView)findViewById(R.id.edit3_shop);
		butt6_shop=(TextView)findViewById(R.id.butt6_shop);
		butt6_shop.setOnClickListener(this);
		tg_num=(TextView) findViewById(R.id.tg_num);
		tg_paid=(TextView)findViewById(R.id.tg_paid);
		// Initial summary for one item, so at price 20.0 it shows 1 item and ￥20.0.
		tg_num.setText(Html.fromHtml("共<font color='white'>" + goods_num+ "</font>件商品"));
		tg_paid.setText(Html.fromHtml("合计:<font color='white'>￥" + goods_num*price + "</font>"));
		       
		
	}	

}
