/*
 * Shows one order's details and lets the user delete the order, pay for it, comment on it, or open
 * its shipping tracking page. Every server call goes through getData, which posts form fields to
 * Constant.API on a new background thread, parses the reply according to its "action" field,
 * stores the results in shared fields and, for three actions, signals mhHandler with a code.
 * mhHandler runs on the main thread and does all view work: code 1 fills the screen through
 * setting and HomeAdapter, code 2 returns to the order list, and code 3 loads the tracking URL
 * into the WebView. The detail request is sent from init, so button handlers that read orderinfo
 * depend on that reply having arrived first.
 */
package com.evretix.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.alipay.PayMethodActivity;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends Activity{
    
    private ImageView back;
    private TextView order_sn,order_status,order_geter,order_address,order_alpay_sn,order_cratetime,order_paytime,order_donetime;
    private WebView webview;
    private TextView shipping_fee,order_cost;//订单运费,合计
    private ListView order_goodslist;
    private Button order_delete,order_pinjia,order_wuliu;
    /**
     * Holds the body of whichever request returned last. All requests share this field; handler
     * case 3 gets its own reply as msg.obj.
     */
    private String response;
    /**
     * Filled on the worker thread from the order/orderDetail reply with the order's flat fields,
     * such as order_status, order_amount and order_id. It stays null until such a reply succeeds,
     * which is why the delete and pay/comment handlers return early on null.
     */
    private HashMap<String, String> orderinfo;
    /**
     * Holds one map per entry of the reply's goodlist array, in server order. HomeAdapter reads
     * this field on every call, so it must be set before an adapter is attached. adbDialog picks
     * goods_id from it by index.
     */
    List<HashMap<String, String>> goodlist;
    //登陆账号
    private String uid,sid;
    /**
     * Inflated again on every adbDialog call, so text and rating never carry over from an earlier
     * dialog.
     */
    private View commentdialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity);
        // init looks up views with findViewById, so it must run after setContentView.
        init();
        back.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                OrderDetailActivity.this.finish();
            }
        });
        order_delete.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (orderinfo==null) return; // 详情还没到
                HashMap<String, String> map=new HashMap<String,String>();
                map.put("action", "order/deleteOrder");
                // The id comes from the loaded detail rather than the launching intent, so
                // deleting needs the detail reply first.
                map.put("order_id", orderinfo.get("order_id"));
                map.put("session[sid]", sid);
                map.put("session[uid]", uid);
                // On success, handler code 2 shows a toast, opens the order list and finishes this
                // screen. A reply whose succeed is not 1 sends no message, so the screen stays as
                // it is.
                getData(map);
            }
        });
        order_pinjia.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Status "0" means unpaid: the button opens payment and closes this screen. Status
                // "1" means paid: it opens the comment dialog. Other statuses, or no detail yet,
                // do nothing.
                if (orderinfo==null) return;
                if(orderinfo.get("order_status").equals("0")){
                    order_pinjia.setText("去付款");
                    Intent intent=new Intent(OrderDetailActivity.this,PayMethodActivity.class);
                    intent.putExtra("order_id", orderinfo.get("order_id"));
                    intent.putExtra("order_amount", orderinfo.get("order_amount"));
                    intent.putExtra("gou", "ol");
                    startActivity(intent);
                    // Finishing here removes this screen from the back stack, so leaving the
                    // payment screen does not return to this stale detail.
                    OrderDetailActivity.this.finish();
                }else if(orderinfo.get("order_status").equals("1")){
                    // Position 0 means the comment always goes to the first item of goodlist,
                    // however many items the order has.
                    adbDialog(0);
                }
            }
        });
        order_wuliu.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                HashMap<String, String> map=new HashMap<String,String>();
                map.put("action", "order/logistics");
                // setting makes this button visible for status "1", and setting runs only after
                // orderinfo has been filled.
                map.put("order_id", orderinfo.get("order_id"));
                map.put("session[sid]", sid);
                map.put("session[uid]", uid);
                // The raw reply reaches handler code 3, which loads data.url into the WebView or
                // shows status.error_desc in a toast.
                getData(map);
            }
        });
    }
    /**
     * Each call starts its own thread, so several requests can run at once. Each one overwrites
     * response, and the action in map decides how the body is handled.
     */
    private void getData(final HashMap<String, String> map){
        new Thread(new Runnable() {
            @Override
            public void run() {  
                try {
                    // A null result means no reply, and the thread ends without sending a message.
                    response=new HttpUtils(OrderDetailActivity.this).lianJie(Constant.API, map,OrderDetailActivity.this);
                    if (response!=null) {
                        try {
                            if (map.get("action").equals("order/orderDetail")) {
                                int success=new JSONObject(response).getJSONObject("status").getInt("succeed");
                                // Only a succeed value of 1 fills the fields and sends a message.
                                // Any other value leaves orderinfo and goodlist as they were.
                                if (success==1) {
                                    JSONObject data=new JSONObject(response).getJSONObject("data");
                                    orderinfo=new HashMap<String, String>();
                                    // Every key is read with getString, so a missing field throws
                                    // JSONException, which is only printed. By then orderinfo may
                                    // already hold a partly filled map, and no message is sent.
                                    orderinfo.put("order_sn", data.getJSONObject("orderinfo").getString("order_sn"));                                 
                                    orderinfo.put("pay_time", data.getJSONObject("orderinfo").getString("pay_time"));
                                    orderinfo.put("order_status", data.getJSONObject("orderinfo").getString("order_status"));
                                    orderinfo.put("order_amount", data.getJSONObject("orderinfo").getString("order_amount"));
                                    orderinfo.put("shipping_fee", data.getJSONObject("orderinfo").getString("shipping_fee"));
                                    orderinfo.put("consignee", data.getJSONObject("orderinfo").getString("consignee"));
                                    orderinfo.put("address", data.getJSONObject("orderinfo").getString("address"));
                                    orderinfo.put("order_id", data.getJSONObject("orderinfo").getString("order_id"));
                                    
                                    goodlist=new ArrayList<HashMap<String,String>>();
                                    // An empty array gives an empty goodlist, so the list shows no
                                    // rows.
                                    JSONArray jsonarray=data.getJSONArray("goodlist");
                                    for (int i = 0; i < jsonarray.length(); i++) {
                                        HashMap<String, String> has=new HashMap<String,String>();
                                        has.put("rec_id", jsonarray.getJSONObject(i).getString("rec_id"));
                                        has.put("goods_id", jsonarray.getJSONObject(i).getString("goods_id"));
                                        has.put("goods_name", jsonarray.getJSONObject(i).getString("goods_name"));
                                        has.put("goods_sn", jsonarray.getJSONObject(i).getString("goods_sn"));
                                        has.put("market_price", jsonarray.getJSONObject(i).getString("market_price"));
                                        has.put("goods_number", jsonarray.getJSONObject(i).getString("goods_number"));
                                        has.put("goods_price", jsonarray.getJSONObject(i).getString("goods_price"));
                                        has.put("goods_attr", jsonarray.getJSONObject(i).getString("goods_attr"));
                                        has.put("is_real", jsonarray.getJSONObject(i).getString("is_real"));
                                        has.put("parent_id", jsonarray.getJSONObject(i).getString("parent_id"));
                                        has.put("is_gift", jsonarray.getJSONObject(i).getString("is_gift"));
                                        has.put("subtotal", jsonarray.getJSONObject(i).getString("subtotal"));
                                        has.put("extension_code", jsonarray.getJSONObject(i).getString("extension_code"));
                                        has.put("goods_img", jsonarray.getJSONObject(i).getString("goods_img"));
                                        has.put("goods_desc", jsonarray.getJSONObject(i).getString("goods_desc"));
                                        has.put("brand_name", jsonarray.getJSONObject(i).getString("brand_name"));
                                        goodlist.add(has);
                                    }
                                    // The message is sent after both fields are assigned, so the
                                    // handler sees the complete data when it runs on the main
                                    // thread.
                                    mhHandler.sendEmptyMessage(1);
                                }
                            }else if(map.get("action").equals("order/deleteOrder")){
                                int success=new JSONObject(response).getJSONObject("status").getInt("succeed");
                                if (success==1) {
                                    mhHandler.sendEmptyMessage(2);
                                }
                            }else if(map.get("action").equals("order/logistics")){
                                // Logistics replies are forwarded whatever their succeed value,
                                // because the handler itself shows error_desc for failures.
                                mhHandler.obtainMessage(3, response).sendToTarget();
                            }
                            
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ClientProtocolException e) {
                    // Network failures are only printed. No message follows, so the screen gives
                    // no sign of them.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }   
            }
        }).start();
    }
    /**
     * Reads the uid and sid saved in the "user" preferences, with "0" as the fallback for each,
     * then looks up the views and starts the detail request.
     */
    public void init(){
        SharedPreferences share=getSharedPreferences("user", Context.MODE_PRIVATE);
        sid=share.getString("sid", "0");
        uid=share.getString("uid", "0");
        back=(ImageView)findViewById(R.id.back);
        order_sn=(TextView)this.findViewById(R.id.order_sn);
        order_alpay_sn=(TextView)this.findViewById(R.id.order_alpay_sn);
        order_cratetime=(TextView)this.findViewById(R.id.order_cratetime);
        order_paytime=(TextView)this.findViewById(R.id.order_paytime);
        order_donetime=(TextView)this.findViewById(R.id.order_donetime);
        shipping_fee=(TextView)this.findViewById(R.id.shipping_cost);
        order_cost=(TextView)this.findViewById(R.id.order_cost);
        order_delete=(Button)this.findViewById(R.id.order_delete);
        order_pinjia=(Button)this.findViewById(R.id.order_pinjia);
        order_geter=(TextView)this.findViewById(R.id.order_geter);
        order_address=(TextView)this.findViewById(R.id.order_address);
        order_status=(TextView)this.findViewById(R.id.order_status);
        order_wuliu=(Button)this.findViewById(R.id.order_wuliu);
        webview=(WebView)this.findViewById(R.id.webview);
        order_goodslist=(ListView)this.findViewById(R.id.order_goodslist);
        
        HashMap<String, String> map=new HashMap<String,String>();
        map.put("action", "order/orderDetail");
        // If the launching intent has no order_id extra, the map holds null for that key.
        map.put("order_id", getIntent().getStringExtra("order_id"));
        map.put("session[uid]", uid);
        map.put("session[sid]", sid);
        getData(map);
        // session values are left out of the log
        Log.i("map", map.get("action")+" "+map.get("order_id"));
    }
    /**
     * Must run on the main thread after orderinfo and goodlist are filled. Handler case 1 is its
     * only caller.
     */
    public void setting(){
        order_geter.setText("收货人:"+orderinfo.get("consignee"));
        order_address.setText("收货地址:"+orderinfo.get("address"));
        shipping_fee.setText("￥"+orderinfo.get("shipping_fee"));
        order_cost.setText("￥"+orderinfo.get("order_amount"));
        String times=orderinfo.get("pay_time");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // pay_time holds seconds, and multiplying by 1000L in long arithmetic gives milliseconds
        // without int overflow; for example, "90" becomes 90000 ms. Empty or non-digit text makes
        // parseInt throw NumberFormatException, which nothing here catches. The result is
        // formatted in the device's default time zone.
        times = sdf.format(new Date(Integer.parseInt(times) * 1000L));
        order_paytime.setText("支付时间:"+times);
        if (orderinfo.get("order_sn").equals("1")) {
            order_sn.setText("支付成功");
        }
        HomeAdapter adapter=new HomeAdapter();
        order_goodslist.setAdapter(adapter);

        // Status "0" relabels the pay/comment button for payment, and "1" reveals the tracking
        // button. Other statuses leave both buttons as the layout set them.
        if (orderinfo.get("order_status").equals("0")) {
            order_status.setText("订单状态: 未支付");
            order_pinjia.setText("去付款");
        }else
        if (orderinfo.get("order_status").equals("1")) {
            order_status.setText("订单状态: 支付成功");
            order_wuliu.setVisibility(View.VISIBLE);
        }
        order_sn.setText("订单编号:"+orderinfo.get("order_sn"));
        order_alpay_sn.setText("交易号:");
        order_cratetime.setText("创建时间:");
    }
    /**
     * Created as a field while the activity is built on the main thread, so the handler is bound
     * to the main looper. That lets it do the view work that the worker thread in getData must not
     * do.
     */
    Handler mhHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                HomeAdapter adapter=new HomeAdapter();
                order_goodslist.setAdapter(adapter);
                setting();
                break;
            case 2:
                Toast.makeText(OrderDetailActivity.this, "删除订单成功", Toast.LENGTH_SHORT).show();
                // Opens the order list as a new activity and finishes this one, so pressing back
                // from the list does not return to the deleted order.
                Intent intent=new Intent(OrderDetailActivity.this,MyOrderListActivity.class);
                startActivity(intent);
                OrderDetailActivity.this.finish();
                break;
            case 3:
                String response=(String) msg.obj;
                try {
                    // The body is parsed again here. A body without status, or on success without
                    // data.url, throws JSONException, which is only printed.
                    int succeed=new JSONObject(response).getJSONObject("status").getInt("succeed");
                    if (succeed==1) {
                        String url=new JSONObject(response).getJSONObject("data").getString("url");
                        webview.loadUrl(url);
                    }else{
                        String error_desc=new JSONObject(response).getJSONObject("status").getString("error_desc");
                        Toast.makeText(OrderDetailActivity.this, error_desc, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
    
        }
    };
    /**
     * Builds the comment dialog. position indexes goodlist to choose which goods_id is being
     * rated.
     */
    public void adbDialog(final int position) {
        commentdialog=LayoutInflater.from(this).inflate(R.layout.commentdialog, null);
        final EditText et=(EditText)commentdialog.findViewById(R.id.comment_edit);
        final RatingBar rb=(RatingBar)commentdialog.findViewById(R.id.comment_ratingbar);
        
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        
        adb.setIcon(0); //设置图标
        adb.setTitle("发表评论"); //设置标题
        adb.setView(commentdialog);
        adb.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        adb.setPositiveButton("发送", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, String> map=new HashMap<String,String>();
                // The text is trimmed, so input that is only whitespace counts as empty and gets
                // the toast instead of a request.
                String content=et.getText().toString().trim();
                float rating=rb.getRating();
                Log.i("start",rating+"");
                if (content.length()>0) {
                    //提交评论
                    map.put("action", "goodsInfo/comment");
                    map.put("text", content);
                    // rank is the float rating turned into text; for example, four stars gives
                    // "4.0".
                    map.put("rank", rating+"");
                    map.put("goods",  goodlist.get(position).get("goods_id"));
                    map.put("session[sid]", sid);
                    map.put("session[uid]", uid);
                    map.put("order_id", orderinfo.get("order_id"));
                    // The reply to this request matches no branch in getData, so it is only stored
                    // in response, and no message reaches the handler.
                    getData(map);
                }else{
                    Toast.makeText(OrderDetailActivity.this, "请写评论", Toast.LENGTH_SHORT).show();
                }
                
            }
        });
        adb.create();
        adb.show();
    }
    /**
     * Lists the rows of goodlist, reading the field on every call, so attaching it while goodlist
     * is null would fail on getCount.
     */
    public class HomeAdapter extends BaseAdapter{
        ImageDownLoader imageloader=new ImageDownLoader(OrderDetailActivity.this);//实例化加载图片类
        @Override
        public int getCount() {
            return goodlist.size();
        }

        @Override
        public Object getItem(int position) {
            return goodlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because rows carry no stable key here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, which saves repeating
            // findViewById while scrolling.
            if (convertView==null) {
                holder = new ViewHolder();
                convertView=LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.orderhistory_ditem, null);
                holder.image2131=(ImageView) convertView.findViewById(R.id.image2131);
                holder.name1=(TextView) convertView.findViewById(R.id.name1);  
                holder.number1=(TextView) convertView.findViewById(R.id.number1);
                holder.price1=(TextView) convertView.findViewById(R.id.price1);
                convertView.setTag(holder); //为View添加一个标签对象
            }else{
                holder = (ViewHolder) convertView.getTag(); //取出标签对象
            }
            Log.i("wweq", goodlist.get(position).get("goods_name"));
            holder.name1.setText(goodlist.get(position).get("goods_name"));
            holder.number1.setText("商品数量: X"+goodlist.get(position).get("goods_number"));
            holder.price1.setText("商品单价:￥"+goodlist.get(position).get("goods_price"));
     
            // When the image is not cached, a recycled row keeps showing its previous bitmap until
            // the download callback replaces it.
            setImageView(holder.image2131, goodlist.get(position).get("goods_img"));
            
            return convertView;
        }
        class ViewHolder {//用于标记视图，增加滚动效率
            public TextView name1;
            public TextView number1;
            public TextView price1;
            public ImageView image2131;
        }
        public void cancelTasks(){ //取消加载图片
            imageloader.cancelTasks();
        }

        /**
         * Uses the loader's cached bitmap when there is one. Otherwise it starts a load and sets
         * the image in the listener's callback.
         */
        private void setImageView(final ImageView imageView, String url) {
            Log.i("pictures",url);
            final Bitmap bitmap=imageloader.getBitmapCache(url);
            if (bitmap!=null) {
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
}
