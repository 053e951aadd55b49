/*
 * Renders order lines from Goods_ListItem objects. Each line shows the name, unit price, quantity,
 * a description split onto lines, a thumbnail loaded through Universal Image Loader, and three
 * prices at 97%, 95% and 93% of the unit price. Views are recycled through a ViewHolder kept in
 * each view's tag.
 */
package com.evretix.Adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evretix.common.Goods_ListItem;
import com.evretix.shop.R;
import com.evretix.util.ImageDownLoader;

import java.text.DecimalFormat;
import java.util.List;

public class OrderPaymentAdapter extends BaseAdapter {
	Context context;
	List<Goods_ListItem> lists;
	ImageDownLoader loader;

	public OrderPaymentAdapter(Context context, List<Goods_ListItem> lists) {
		super();
		this.context = context;
		this.lists = lists;
		loader = new ImageDownLoader(context);
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.order_item, null);
			vh.tex1 = (TextView) convertView.findViewById(R.id.tex1);
			vh.tex2 = (TextView) convertView.findViewById(R.id.tex2);
			vh.tex3 = (TextView) convertView.findViewById(R.id.tex3);
			vh.tg_goodsname = (TextView) convertView.findViewById(R.id.tg_goodsname);
			vh.tg_goodsprice = (TextView) convertView.findViewById(R.id.tg_goodsprice);
			vh.tg_goodsdsc = (TextView) convertView.findViewById(R.id.tg_goodsdsc);
			vh.tg_image = (ImageView) convertView.findViewById(R.id.tg_image);
			vh.tg_goodnum = (TextView) convertView.findViewById(R.id.tg_goodnum);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.tg_goodsprice.setText("￥" + lists.get(position).getGoods_price());
		vh.tg_goodsname.setText(lists.get(position).getGoods_name());
		vh.tg_goodnum.setText("X" + lists.get(position).getGoods_number());
		String gdesc = "";
		// A null description leaves the text empty. Otherwise each ";" starts a new line, so
		// "red;XL" shows on two lines.
		if (lists.get(position).getGdesc() != null) {
			gdesc = lists.get(position).getGdesc().replaceAll(";", "\n");
		}
		Log.i("goods_name", "lists.size():" + lists.size() + "position" + position + ";" + lists.get(position).getGoods_name());
		vh.tg_goodsdsc.setText(gdesc);
		String url = lists.get(position).getGoods_thumb();
		ImageLoader.getInstance().displayImage(url, vh.tg_image);
		// The price must parse as a double or getView throws. For "100" the three lines read
		// 97.00, 95.00 and 93.00, since the pattern keeps at least one integer digit and exactly
		// two decimals.
		double price = Double.parseDouble(lists.get(position).getGoods_price());
		DecimalFormat df = new DecimalFormat("######0.00");
		// The font tag colours only the leading character of each line.
		vh.tex1.setText(Html.fromHtml("<font color='#f17e56'>团</font> 97折:￥" + df.format(price * 0.97)));
		vh.tex2.setText(Html.fromHtml("<font color='#f17e56'>购</font> 95折:￥" + df.format(price * 0.95)));
		vh.tex3.setText(Html.fromHtml("<font color='#f17e56'>价</font> 93折:￥" + df.format(price * 0.93)));
		return convertView;
	}

	class ViewHolder {
		private TextView tex1, tex2, tex3, tg_goodsname, tg_goodsprice, tg_goodsdsc, tg_goodnum;
		private ImageView tg_image;
	}
}
