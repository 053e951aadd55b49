/*
 * Working stand-in for the shop's server (月牙白商城服务端的可运行替身): its state and every action.
 * Seeded from stubs/server/seed.json; ShopServer serves it over HTTP.
 */
package com.evretix.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evretix.util.Constant;

/**
 * 商城服务端的可运行替身 (a working stand-in for the shop's server): 状态全在内存, 由 stubs/server/seed.json 播种,
 * 加上 App 写入的一切 (用户, 会话, 购物车, 订单, 收藏, 地址, 团购, 定制订单). 每个 action 在这里真实处理,
 * 回复形状与各界面读取的一致: {"status":{"succeed":1|0,"error_code":N,"error_desc":".."},"data":..}.
 */
class Shop {
	static final String SEED = "stubs/server/seed.json";
	/** 附近团购的半径 (公里) */
	static final double NEAR_KM = 10;
	static final String[] STARS = { "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座" };

	List<JSONObject> ranks, categories, brands, ads, goods, regions, users, addresses, groups, orders, cart, favourites,
			messages, codes, businesses, customOrders;
	JSONObject articles;
	JSONArray customCategories;
	final Map<String, String> sessions = new HashMap<String, String>(); // sid -> user_id
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>(); // 相对路径 -> 上传的图片
	int nextId;
	final Random random = new Random();

	/** (重新) 读入种子: 之前的一切 (会话, 上传, 新数据) 都丢弃 */
	synchronized void load() {
		JSONObject s;
		try {
			s = JSON.parseObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new IllegalStateException("seed " + Paths.get(SEED).toAbsolutePath() + " unreadable", e);
		}
		ranks = list(s, "ranks"); categories = list(s, "categories"); brands = list(s, "brands"); ads = list(s, "ads");
		goods = list(s, "goods"); regions = list(s, "regions"); users = list(s, "users"); addresses = list(s, "addresses");
		groups = list(s, "groups"); orders = list(s, "orders"); cart = list(s, "cart"); favourites = list(s, "favourites");
		messages = list(s, "messages"); codes = list(s, "codes"); businesses = list(s, "businesses");
		customOrders = list(s, "custom_orders");
		articles = s.getJSONObject("articles");
		customCategories = s.getJSONArray("custom_categories");
		sessions.clear();
		uploads.clear();
		nextId = 1000;
		for (JSONObject o : orders) finishOrder(o);
		for (JSONObject o : customOrders) o.put("order_sn", "DZ" + day(o.getLongValue("buy_time")) + String.format("%04d", o.getIntValue("order_id")));
	}

	/** 一张种子表; 以 _ago 结尾的键 (几小时前) 换成去掉 _ago 的键 (epoch 秒) */
	private List<JSONObject> list(JSONObject s, String key) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Object o : s.getJSONArray(key)) {
			JSONObject r = (JSONObject) o;
			for (String k : new ArrayList<String>(r.keySet()))
				if (k.endsWith("_ago"))
					r.put(k.substring(0, k.length() - 4), String.valueOf(now() - Math.round(r.getDoubleValue(k) * 3600)));
			l.add(r);
		}
		return l;
	}

	/** 分派一个请求: 先是无需登录的 action, 其余要有效的 session[sid]/session[uid] */
	synchronized JSONObject call(Map<String, String> p, Map<String, byte[]> files) {
		String a = p.containsKey("action") ? p.get("action") : "", op = v(p, "operation");
		switch (a) {
		case "home/cate": return homeCate();
		case "home/advance": return homeAdvance();
		case "home/data": return homeData();
		case "home/brandgoods": return brandGoods(p);
		case "showCategoryGoods": return categoryGoods(p);
		case "goodsInfo/goodsAttribute": return goodsAttribute(p);
		case "goodsInfo/qrCode": return qrCode(p, op);
		case "user/signin": return signin(p);
		case "user/signup": return signup(p);
		case "user/special": return special(p);
		case "user/yanzheng": return yanzheng(p);
		case "user/forgetpwd": return forgetpwd(p);
		case "address/area": return area(p);
		case "article": return article(p);
		}
		if (a.equals("order/custom") && op.equals("search_goods")) return searchGoods(p);
		if (a.equals("order/custom") && op.equals("business_list")) return businessList(p);
		JSONObject u = null;
		String sid = p.get("session[sid]");
		if (sid != null && sessions.containsKey(sid) && sessions.get(sid).equals(p.get("session[uid]")))
			u = find(users, "user_id", sessions.get(sid));
		else if (sid == null && a.equals("user/msgPush") && op.equals("update"))
			u = find(users, "user_id", p.get("uid")); // NotewordAdapter 只送 uid
		if (u == null) return fail(100, "请先登录");
		switch (a) {
		case "home/push": return homePush(u);
		case "goodsInfo/comment": return comment(u, p);
		case "cart": return cart(u, p, op);
		case "order/addOrder": return addOrder(u, p);
		case "order/list": return orderList(u);
		case "order/orderDetail": return orderDetail(u, p);
		case "order/deleteOrder": return deleteOrder(u, p);
		case "order/logistics": return logistics(u, p);
		case "order/groupShop": return groupShop(u, p, op);
		case "order/goodsGroupList": return goodsGroupList(u, p);
		case "order/groupDetail": return groupDetail(u, p);
		case "order/custom": return custom(u, p, op, files);
		case "user/security": return security(u, p, op);
		case "user/setCenter": return setCenter(u, p, op);
		case "user/icon": return icon(u, files);
		case "user/drawCash": return drawCash(u, p);
		case "user/collect": return collect(u, p, op);
		case "user/msgPush": return msgPush(u, p, op);
		case "user/goodsPush": return goodsPush();
		case "address/list": return ok(addressList(u));
		case "address/add": case "address/update": return saveAddress(u, p, a.equals("address/add"));
		case "address/delete": return deleteAddress(u, p);
		case "address/setDefault": return setDefault(u, p);
		}
		return fail(10001, "未知的操作: " + a);
	}

	// ---------------------------------------------------------------- 首页与商品

	JSONObject homeCate() {
		JSONArray a = new JSONArray();
		for (JSONObject c : categories) a.add(obj("cat_id", c.get("cat_id"), "cat_name", c.get("cat_name")));
		return ok(obj("category", a));
	}

	JSONObject homeAdvance() {
		JSONArray a = new JSONArray();
		for (JSONObject ad : ads)
			a.add(obj("ad_id", ad.get("ad_id"), "brand_id", ad.get("brand_id"), "position_id", ad.get("position_id"),
					"ad_code", ad.get("ad_id") + ".png", "img", url("images/ad/" + ad.get("ad_id") + ".png")));
		return ok(a);
	}

	JSONObject homeData() {
		JSONArray a = new JSONArray();
		for (JSONObject g : goods)
			if ("1".equals(g.get("is_promote")))
				a.add(obj("id", g.get("goods_id"), "name", g.get("goods_name"), "brief", g.get("brief"), "market_price",
						g.get("market_price"), "shop_price", g.get("shop_price"), "promote_price", g.get("promote_price"),
						"sell_price", g.get("shop_price"), "is_defective", "0", "is_group_goods", g.get("is_group_goods"),
						"img", obj("url", img(g)), "rank_prices", rankPrices(g)));
		return ok(obj("promote_goods", a));
	}

	JSONObject categoryGoods(Map<String, String> p) {
		JSONArray a = new JSONArray();
		for (JSONObject g : where(goods, "cat_id", v(p, "cat_id")))
			a.add(obj("id", g.get("goods_id"), "name", g.get("goods_name"), "brief", g.get("brief"), "market_price",
					g.get("market_price"), "shop_price", g.get("shop_price"), "promote_price", g.get("promote_price"),
					"goods_img", img(g), "is_group_goods", g.get("is_group_goods"), "rank_prices", rankPrices(g)));
		return a.isEmpty() ? fail(10004, "没有数据啦") : ok(a);
	}

	JSONObject brandGoods(Map<String, String> p) {
		JSONArray a = new JSONArray();
		for (JSONObject g : where(goods, "brand_id", v(p, "brand_id")))
			a.add(obj("goods_id", g.get("goods_id"), "goods_name", g.get("goods_name"), "market_price", g.get("market_price"),
					"shop_price", g.get("shop_price"), "promote_price", g.get("promote_price"), "goods_img", img(g),
					"brand_name", brandName(g), "rank_prices", rankPrices(g)));
		return a.isEmpty() ? fail(10004, "没有数据啦") : ok(a);
	}

	/** VIP 推送: 可定制的商品, 只给 VIP 会员 */
	JSONObject homePush(JSONObject u) {
		if (!"VIP会员".equals(u.get("rank_name"))) return fail(10005, "您当前不是VIP用户");
		JSONArray a = new JSONArray();
		for (JSONObject g : where(goods, "is_custom", "1"))
			a.add(obj("id", g.get("goods_id"), "name", g.get("goods_name"), "short_name", g.get("goods_name"), "brief",
					g.get("brief"), "brand_name", brandName(g), "goods_style_name", "", "short_style_name", "",
					"market_price", g.get("market_price"), "shop_price", g.get("shop_price"), "promote_price",
					g.get("promote_price"), "is_custom", g.get("is_custom"), "goods_img", "images/goods/" + g.get("goods_id") + ".png"));
		return a.isEmpty() ? fail(10004, "没有数据啦") : ok(a);
	}

	JSONObject goodsAttribute(Map<String, String> p) {
		JSONObject g = find(goods, "goods_id", v(p, "goods_id"));
		if (g == null) return fail(10002, "商品不存在");
		JSONArray a = new JSONArray();
		a.add(obj("goods_name", g.get("goods_name"), "shop_price", g.get("shop_price"), "goods_number", g.get("goods_number"),
				"goods_img", img(g), "goods_desc", g.get("goods_desc"), "comment_number", g.get("comment_number")));
		for (Object at : g.getJSONArray("attrs")) a.add(at);
		return ok(a);
	}

	/** 二维码 (add) 与条形码 (barcode) 的图片地址; 图片由 ShopServer 用 zxing 现画 */
	JSONObject qrCode(Map<String, String> p, String op) {
		JSONObject g = find(goods, "goods_id", v(p, "goods_id"));
		if (g == null) return fail(10002, "商品不存在");
		if (op.equals("add")) return ok(obj("url", "qrcode/" + g.get("goods_id") + ".png"));
		if (op.equals("barcode")) return ok(obj("url", "barcode/" + g.get("goods_id") + ".png"));
		return fail(10001, "未知的操作: " + op);
	}

	/** 评论: 记入商品的评论数和平均评分 */
	JSONObject comment(JSONObject u, Map<String, String> p) {
		JSONObject o = mine(orders, u, v(p, "order_id")), g = find(goods, "goods_id", v(p, "goods"));
		if (o == null || g == null) return fail(10002, "订单或商品不存在");
		if (v(p, "text").isEmpty()) return fail(10003, "请写评论");
		int n = g.getIntValue("comment_number");
		double rank = num(v(p, "rank"));
		if (Double.isNaN(rank)) rank = 5;
		g.put("goods_grade", String.format(Locale.ROOT, "%.1f", (g.getDoubleValue("goods_grade") * n + rank) / (n + 1)));
		g.put("comment_number", String.valueOf(n + 1));
		return ok(null);
	}

	// ---------------------------------------------------------------- 购物车与订单

	JSONObject cart(JSONObject u, Map<String, String> p, String op) {
		if (op.equals("list")) {
			JSONArray rows = new JSONArray();
			for (JSONObject r : where(cart, "user_id", u.getString("user_id"))) {
				JSONObject g = find(goods, "goods_id", r.getString("goods_id"));
				rows.add(obj("rec_id", r.get("rec_id"), "goods_id", r.get("goods_id"), "goods_name", g.get("goods_name"),
						"goods_price", g.get("shop_price"), "market_price", g.get("market_price"), "buycnt", r.get("buycnt"),
						"goods_number", r.get("buycnt"), "goods_attr_desc", r.get("goods_attr_desc"), "goods_img", img(g),
						"goods_grade", g.get("goods_grade"), "comment_number", g.get("comment_number"), "sales_count", g.get("sales_count")));
			}
			JSONArray groupsOut = new JSONArray();
			if (!rows.isEmpty()) groupsOut.add(obj("productlist", rows));
			return ok(obj("goods_list", groupsOut)); // 空购物车也是 succeed 1, 界面自己提示"您当前购物车没有商品"
		}
		if (op.equals("add")) {
			JSONObject g = find(goods, "goods_id", v(p, "goods_id"));
			int n = (int) num(v(p, "number"));
			if (g == null) return fail(10002, "商品不存在");
			if (n < 1) return fail(10006, "购买数量有误");
			JSONObject r = null;
			for (JSONObject c : where(cart, "user_id", u.getString("user_id")))
				if (c.get("goods_id").equals(g.get("goods_id")) && c.get("goods_attr_desc").equals(v(p, "gdesc"))) r = c;
			int total = n + (r == null ? 0 : r.getIntValue("buycnt"));
			if (total > g.getIntValue("goods_number")) return fail(10007, "库存不足");
			if (r == null) {
				r = obj("rec_id", id(), "user_id", u.get("user_id"), "goods_id", g.get("goods_id"), "goods_attr_desc", v(p, "gdesc"));
				cart.add(r);
			}
			r.put("buycnt", String.valueOf(total));
			return ok(null);
		}
		JSONObject r = mine(cart, u, "rec_id", v(p, "rec_id"));
		if (r == null) return fail(10008, "购物车中没有该商品");
		if (op.equals("update")) {
			if (p.containsKey("new_number")) {
				int n = (int) num(v(p, "new_number"));
				if (n < 1) return fail(10006, "购买数量有误");
				if (n > find(goods, "goods_id", r.getString("goods_id")).getIntValue("goods_number")) return fail(10007, "库存不足");
				r.put("buycnt", String.valueOf(n));
			}
			if (!v(p, "gdesc").isEmpty()) r.put("goods_attr_desc", v(p, "gdesc"));
			return ok(null);
		}
		if (op.equals("delete")) {
			cart.remove(r);
			return ok(null);
		}
		return fail(10001, "未知的操作: " + op);
	}

	/** 新下单 (OrderPayment): 购物车 (rec_id), 立即购买 (goods_id+goods_num) 或定期订购 (gou=DG) */
	JSONObject addOrder(JSONObject u, Map<String, String> p) {
		JSONObject addr = mine(addresses, u, "address_id", v(p, "address_id"));
		if (addr == null) return fail(10011, "请选择收货地址");
		List<JSONObject> items = new ArrayList<JSONObject>(), recs = new ArrayList<JSONObject>();
		JSONObject extra = obj("user_message", v(p, "user_message"), "inv_type", v(p, "inv_type"), "inv_payee",
				v(p, "inv_payee"), "inv_content", v(p, "inv_content"));
		if ("DG".equals(v(p, "gou"))) {
			int every = (int) num(v(p, "every_cnt")), times = (int) num(v(p, "dly_cnt"));
			if (every < 1 || times < 1) return fail(10012, "请填写每次配送件数和配送次数");
			if (!v(p, "fst_dly_time").matches("\\d{8}")) return fail(10013, "请选择首次配送日期");
			items.add(obj("goods_id", v(p, "goods_id"), "goods_number", String.valueOf(every * times), "goods_attr", v(p, "gdesc")));
			extra.putAll(obj("every_cnt", String.valueOf(every), "dly_cnt", String.valueOf(times), "fst_dly_time",
					v(p, "fst_dly_time"), "dly_time", v(p, "dly_time")));
		} else if (!v(p, "rec_id").isEmpty()) {
			for (String rec : v(p, "rec_id").split(",")) {
				JSONObject r = mine(cart, u, "rec_id", rec.trim());
				if (r == null) return fail(10008, "购物车中没有该商品");
				recs.add(r);
				items.add(obj("goods_id", r.get("goods_id"), "goods_number", r.get("buycnt"), "goods_attr", r.get("goods_attr_desc")));
			}
		} else if (!v(p, "goods_id").isEmpty()) {
			items.add(obj("goods_id", v(p, "goods_id"), "goods_number", String.valueOf((int) num(v(p, "goods_num"))), "goods_attr", v(p, "gdesc")));
		} else return fail(10014, "没有要结算的商品");
		String err = take(items);
		if (err != null) return fail(10007, err);
		cart.removeAll(recs);
		JSONObject o = newOrder(u, "ol", addr, items, extra);
		return ok(obj("goods_list", obj("order_id", o.get("order_id"), "order_amount", o.get("order_amount"))));
	}

	/** 检查并扣减库存, 记销量; 有错时返回提示, 什么也不改 */
	String take(List<JSONObject> items) {
		for (JSONObject it : items) {
			JSONObject g = find(goods, "goods_id", it.getString("goods_id"));
			if (g == null) return "商品不存在";
			if (it.getIntValue("goods_number") < 1) return "购买数量有误";
			if (it.getIntValue("goods_number") > g.getIntValue("goods_number")) return g.getString("goods_name") + " 库存不足";
		}
		for (JSONObject it : items) {
			JSONObject g = find(goods, "goods_id", it.getString("goods_id"));
			g.put("goods_number", String.valueOf(g.getIntValue("goods_number") - it.getIntValue("goods_number")));
			g.put("sales_count", String.valueOf(g.getIntValue("sales_count") + it.getIntValue("goods_number")));
		}
		return null;
	}

	JSONObject newOrder(JSONObject u, String kind, JSONObject addr, List<JSONObject> items, JSONObject extra) {
		JSONObject o = obj("order_id", id(), "user_id", u.get("user_id"), "kind", kind, "address_id", addr.get("address_id"),
				"add_time", String.valueOf(now()), "goods", new JSONArray(new ArrayList<Object>(items)));
		o.putAll(extra);
		finishOrder(o);
		orders.add(o);
		return o;
	}

	/** 补齐订单: 单价, 金额, 订单号, 收货人快照, 支付与发货状态 (未付 pay_status 0, 已付 2 且已发货) */
	void finishOrder(JSONObject o) {
		double sum = 0;
		for (Object x : o.getJSONArray("goods")) {
			JSONObject it = (JSONObject) x;
			if (!it.containsKey("goods_price")) it.put("goods_price", find(goods, "goods_id", it.getString("goods_id")).get("shop_price"));
			if (!it.containsKey("rec_id")) it.put("rec_id", id());
			sum += it.getDoubleValue("goods_price") * it.getIntValue("goods_number");
		}
		if (!o.containsKey("pay_time")) o.put("pay_time", "0");
		if (!o.containsKey("shipping_fee")) o.put("shipping_fee", "0.00");
		o.put("order_amount", money(sum + o.getDoubleValue("shipping_fee")));
		if (!o.containsKey("order_sn")) o.put("order_sn", day(o.getLongValue("add_time")) + String.format("%04d", o.getIntValue("order_id")));
		boolean paid = !"0".equals(o.get("pay_time"));
		o.put("pay_status", paid ? "2" : "0");
		if (!o.containsKey("shipping_status")) o.put("shipping_status", paid ? "1" : "0");
		JSONObject a = find(addresses, "address_id", o.getString("address_id"));
		o.put("consignee", a.get("consignee"));
		o.put("mobile", a.get("mobile"));
		o.put("address", fullAddress(a));
	}

	JSONObject orderList(JSONObject u) {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject o : where(orders, "user_id", u.getString("user_id")))
			if ("ol".equals(o.get("kind"))) mine.add(o);
		Collections.sort(mine, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.getLongValue("add_time"), a.getLongValue("add_time"));
			}
		});
		JSONArray a = new JSONArray();
		for (JSONObject o : mine) {
			JSONArray gl = new JSONArray();
			String first = "";
			for (Object x : o.getJSONArray("goods")) {
				JSONObject it = (JSONObject) x, g = find(goods, "goods_id", it.getString("goods_id"));
				String im = img(g);
				if (first.isEmpty()) first = g.getString("goods_name");
				gl.add(obj("goods_id", it.get("goods_id"), "name", g.get("goods_name"), "goods_number", it.get("goods_number"),
						"subtotal", money(it.getDoubleValue("goods_price") * it.getIntValue("goods_number")),
						"formated_shop_price", it.get("goods_price"), "img", obj("small", im, "thumb", im, "url", im)));
			}
			a.add(obj("order_id", o.get("order_id"), "order_sn", o.get("order_sn"), "order_status", paid(o) ? "1" : "0",
					"shipping_status", o.get("shipping_status"), "pay_status", o.get("pay_status"), "add_time", o.get("add_time"),
					"order_time", time(o.getLongValue("add_time")), "total_fee", o.get("order_amount"),
					"formated_bonus", "￥0.00", "formated_integral_money", "￥0.00", "formated_shipping_fee", "￥" + o.get("shipping_fee"),
					"order_info", obj("pay_code", "alipay", "order_amount", o.get("order_amount"), "order_id", o.get("order_id"),
							"order_sn", o.get("order_sn"), "subject", "月牙白商城订单" + o.get("order_sn"), "desc", first),
					"goods_list", gl));
		}
		return ok(a);
	}

	/** 订单详情; order_status 0 未支付, 1 已支付 (列表用 pay_status 0/2) */
	JSONObject orderDetail(JSONObject u, Map<String, String> p) {
		JSONObject o = mine(orders, u, v(p, "order_id"));
		if (o == null) return fail(10030, "订单不存在");
		JSONArray gl = new JSONArray();
		for (Object x : o.getJSONArray("goods")) {
			JSONObject it = (JSONObject) x, g = find(goods, "goods_id", it.getString("goods_id"));
			gl.add(obj("rec_id", it.get("rec_id"), "goods_id", it.get("goods_id"), "goods_name", g.get("goods_name"),
					"goods_sn", g.get("goods_sn"), "market_price", g.get("market_price"), "goods_number", it.get("goods_number"),
					"goods_price", it.get("goods_price"), "goods_attr", it.get("goods_attr"), "is_real", "1", "parent_id", "0",
					"is_gift", "0", "subtotal", money(it.getDoubleValue("goods_price") * it.getIntValue("goods_number")),
					"extension_code", "tg".equals(o.get("kind")) ? "group_buy" : "", "goods_img", img(g),
					"goods_desc", g.get("goods_desc"), "brand_name", brandName(g)));
		}
		return ok(obj("orderinfo", obj("order_id", o.get("order_id"), "order_sn", o.get("order_sn"), "pay_time", o.get("pay_time"),
				"order_status", paid(o) ? "1" : "0", "order_amount", o.get("order_amount"), "shipping_fee", o.get("shipping_fee"),
				"consignee", o.get("consignee"), "address", o.get("address")), "goodlist", gl));
	}

	JSONObject deleteOrder(JSONObject u, Map<String, String> p) {
		JSONObject o = mine(orders, u, v(p, "order_id"));
		if (o == null) return fail(10030, "订单不存在");
		orders.remove(o);
		return ok(null);
	}

	JSONObject logistics(JSONObject u, Map<String, String> p) {
		JSONObject o = mine(orders, u, v(p, "order_id"));
		if (o == null) return fail(10030, "订单不存在");
		if (!paid(o)) return fail(10031, "订单尚未支付，暂无物流信息");
		return ok(obj("url", url("logistics?order_id=" + o.get("order_id"))));
	}

	/** 物流跟踪页: 付款后按时间推进的几步 */
	String trackingPage(String orderId) {
		JSONObject o = find(orders, "order_id", orderId);
		if (o == null || !paid(o)) return null;
		String[] steps = { "订单已支付", "商品已出库", "快件运输中", "快件派送中", "已签收" };
		long[] hours = { 0, 2, 24, 48, 72 };
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>物流跟踪</title></head><body>");
		b.append("<h3>订单 ").append(o.get("order_sn")).append("</h3><p>收货人: ").append(o.get("consignee"))
				.append("<br>地址: ").append(o.get("address")).append("</p><ul>");
		for (int i = 0; i < steps.length; i++) {
			long t = o.getLongValue("pay_time") + hours[i] * 3600;
			if (t <= now()) b.append("<li>").append(time(t)).append(" ").append(steps[i]).append("</li>");
		}
		return b.append("</ul></body></html>").toString();
	}

	// ---------------------------------------------------------------- 团购

	JSONObject groupShop(JSONObject u, Map<String, String> p, String op) {
		switch (op) {
		case "near_group": return nearGroup(u, p);
		case "near_address": return nearAddress(u);
		case "add_new": return joinGroup(u, p);
		case "start": return startGroup(u, p);
		case "list": return groupList(u, p);
		case "group_delete": return groupDelete(u, p);
		case "share": return groupShare(u, p);
		}
		return fail(10001, "未知的操作: " + op);
	}

	JSONObject nearGroup(JSONObject u, Map<String, String> p) {
		JSONObject a = v(p, "address_id").isEmpty() ? defaultAddress(u) : mine(addresses, u, "address_id", v(p, "address_id"));
		if (a == null) return fail(10010, "默认地址缺失");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject gr : groups) {
			JSONObject ga = find(addresses, "address_id", gr.getString("address_id")), g = find(goods, "goods_id", gr.getString("goods_id"));
			double d = km(a, ga);
			if (running(gr) && d <= NEAR_KM)
				rows.add(obj("group_buy_id", gr.get("group_buy_id"), "group_distance", money(d), "g_uid", gr.get("user_id"),
						"goods_id", g.get("goods_id"), "goods_buy_cnt", String.valueOf(groupCount(gr)), "startdate", gr.get("start_time"),
						"end_time", String.valueOf(endTime(gr)), "status", "1", "city", region(ga.getString("city")),
						"district", region(ga.getString("district")), "address", ga.get("address"), "goods_sn", g.get("goods_sn"),
						"goods_name", g.get("goods_name"), "goods_number", g.get("goods_number"), "market_price", g.get("market_price"),
						"goods_price", g.get("shop_price"), "goods_thumb", img(g), "goods_img", img(g), "original_img", img(g)));
		}
		if (rows.isEmpty()) return fail(10068, "附近没有团购");
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				return Double.compare(x.getDoubleValue("group_distance"), y.getDoubleValue("group_distance"));
			}
		});
		return ok(obj("address", obj("address_id", a.get("address_id"), "consignee", a.get("consignee"), "mobile", a.get("mobile"),
				"city_name", region(a.getString("city")), "district_name", region(a.getString("district")), "address", a.get("address")),
				"datas", new JSONArray(new ArrayList<Object>(rows))));
	}

	/** 地图上的团购收货点: 进行中团购的地址 (有默认地址时只取附近的) */
	JSONObject nearAddress(JSONObject u) {
		JSONObject a = defaultAddress(u);
		JSONArray out = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (JSONObject gr : groups) {
			JSONObject ga = find(addresses, "address_id", gr.getString("address_id"));
			if (running(gr) && !seen.contains(ga.getString("address_id")) && (a == null || km(a, ga) <= NEAR_KM)) {
				seen.add(ga.getString("address_id"));
				out.add(obj("id", ga.get("address_id"), "z_lat", ga.get("z_lat"), "z_lng", ga.get("z_lng"), "z_name", fullAddress(ga)));
			}
		}
		return ok(out);
	}

	/** 参加团购 */
	JSONObject joinGroup(JSONObject u, Map<String, String> p) {
		JSONObject gr = find(groups, "group_buy_id", v(p, "group_id"));
		if (gr == null) return fail(10040, "团购不存在");
		if (!running(gr)) return fail(10041, "团购已结束");
		JSONObject addr = mine(addresses, u, "address_id", v(p, "address_id"));
		if (addr == null) return fail(10011, "请选择收货地址");
		return groupOrder(u, gr, addr, p);
	}

	/** 发起团购: 团购地点是发起人的收货地址 */
	JSONObject startGroup(JSONObject u, Map<String, String> p) {
		JSONObject g = find(goods, "goods_id", v(p, "goods_id"));
		if (g == null) return fail(10002, "商品不存在");
		JSONObject addr = mine(addresses, u, "address_id", v(p, "address_id"));
		if (addr == null) return fail(10011, "请选择收货地址");
		double days = num(v(p, "limit_days"));
		if (!(days > 0)) return fail(10042, "请选择团购时长");
		JSONObject place = (JSONObject) addr.clone(); // 团购地点的副本, 发起人删了地址也还在
		place.put("address_id", id());
		place.put("user_id", "0");
		place.put("default_address", "0");
		JSONObject gr = obj("group_buy_id", id(), "goods_id", g.get("goods_id"), "user_id", u.get("user_id"), "address_id",
				place.get("address_id"), "start_time", String.valueOf(now()), "limit_days", String.valueOf(days));
		JSONObject r = groupOrder(u, gr, addr, p);
		if (r.getJSONObject("status").getIntValue("succeed") == 1) {
			addresses.add(place);
			groups.add(gr);
		}
		return r;
	}

	JSONObject groupOrder(JSONObject u, JSONObject gr, JSONObject addr, Map<String, String> p) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		items.add(obj("goods_id", gr.get("goods_id"), "goods_number", String.valueOf((int) num(v(p, "buy_cnt"))), "goods_attr", v(p, "gdesc")));
		String err = take(items);
		if (err != null) return fail(10007, err);
		JSONObject o = newOrder(u, "tg", addr, items, obj("group_id", gr.get("group_buy_id"), "user_message", v(p, "user_message"),
				"inv_type", v(p, "inv_type"), "inv_payee", v(p, "inv_payee"), "inv_content", v(p, "inv_content")));
		return ok(obj("goods_list", obj("order_id", o.get("order_id"))));
	}

	/** 我的团购: status 为支付状态 (2 已付, 0 未付); data 的第 0 个元素是订单数组 */
	JSONObject groupList(JSONObject u, Map<String, String> p) {
		JSONArray rows = new JSONArray();
		for (JSONObject o : where(orders, "user_id", u.getString("user_id"))) {
			if (!"tg".equals(o.get("kind")) || !(v(p, "status").isEmpty() || v(p, "status").equals(o.get("pay_status")))) continue;
			JSONObject gr = find(groups, "group_buy_id", o.getString("group_id")), it = o.getJSONArray("goods").getJSONObject(0),
					g = find(goods, "goods_id", it.getString("goods_id"));
			int count = groupCount(gr);
			rows.add(obj("id", o.get("order_id"), "uid", u.get("user_id"), "goods_id", g.get("goods_id"), "pay_num", o.get("order_amount"),
					"status", running(gr) ? "1" : "0", "startdate", gr.get("start_time"), "counts", String.valueOf(count),
					"group_address_id", gr.get("address_id"), "img_url", "images/goods/" + g.get("goods_id") + ".png",
					"order_id", o.get("order_id"), "order_sn", o.get("order_sn"), "shipping_status", o.get("shipping_status"),
					"goods_sn", g.get("goods_sn"), "goods_name", g.get("goods_name"), "goodscnt", it.get("goods_number"),
					"group_status", running(gr) ? "1" : count >= 7 ? "4" : "3", "limit_days", gr.get("limit_days"),
					"market_price", g.get("market_price"), "goods_number", g.get("goods_number"), "is_real", "1",
					"extension_code", "group_buy", "goods_price", it.get("goods_price"), "pay_status", o.get("pay_status"),
					"goods_img", "images/goods/" + g.get("goods_id") + ".png"));
		}
		JSONArray data = new JSONArray();
		data.add(rows);
		return ok(data);
	}

	/** 删除未付款的团购订单 (group_id 是列表行的 id, 即订单号); 团里没人了团也删掉 */
	JSONObject groupDelete(JSONObject u, Map<String, String> p) {
		JSONObject o = mine(orders, u, v(p, "group_id"));
		if (o == null || !"tg".equals(o.get("kind"))) return fail(10030, "订单不存在");
		if (paid(o)) return fail(10032, "已支付的团购订单不能删除");
		orders.remove(o);
		JSONObject gr = find(groups, "group_buy_id", o.getString("group_id"));
		if (gr != null && groupCount(gr) == 0) groups.remove(gr);
		return ok(obj("msg", "删除订单成功"));
	}

	/** 分享团购 (group_id 是列表行的 id, 即订单号): 不带协议的商品链接和它的二维码图片 */
	JSONObject groupShare(JSONObject u, Map<String, String> p) {
		JSONObject o = mine(orders, u, v(p, "group_id"));
		JSONObject gr = o == null ? null : find(groups, "group_buy_id", o.getString("group_id"));
		if (gr == null) return fail(10030, "订单不存在");
		if (!running(gr)) return fail(10041, "团购已结束");
		return ok(obj("url", url("goods?id=" + gr.get("goods_id")).replaceFirst("^\\w+://", ""), "img", "qrcode/" + gr.get("goods_id") + ".png"));
	}

	/** 某商品进行中的团购; 没有团购是失败 (10068), 10010 表示没有默认地址 */
	JSONObject goodsGroupList(JSONObject u, Map<String, String> p) {
		JSONObject g = find(goods, "goods_id", v(p, "goods_id"));
		if (g == null) return fail(10002, "商品不存在");
		final JSONObject a = defaultAddress(u);
		if (a == null) return fail(10010, "默认地址缺失");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject gr : where(groups, "goods_id", g.getString("goods_id"))) {
			if (!running(gr)) continue;
			JSONObject ga = find(addresses, "address_id", gr.getString("address_id"));
			rows.add(obj("group_buy_id", gr.get("group_buy_id"), "g_uid", gr.get("user_id"),
					"user_alias", alias(find(users, "user_id", gr.getString("user_id"))), "goods_id", g.get("goods_id"),
					"goods_buy_cnt", String.valueOf(groupCount(gr)), "end_time", String.valueOf(endTime(gr)), "z_lat", ga.get("z_lat"),
					"z_lng", ga.get("z_lng"), "z_name", fullAddress(ga), "province", region(ga.getString("province")),
					"city", region(ga.getString("city")), "district", region(ga.getString("district")), "address", ga.get("address")));
		}
		if (rows.isEmpty()) return fail(10068, "该商品暂无团购，您可以发起团购");
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				return Double.compare(km(a, x), km(a, y));
			}
		});
		return ok(obj("goodsinfo", obj("goods_sn", g.get("goods_sn"), "goods_name", g.get("goods_name"), "goods_number",
				g.get("goods_number"), "market_price", g.get("market_price"), "goods_price", g.get("shop_price"), "goods_thumb", img(g)),
				"address", obj("address_id", a.get("address_id"), "consignee", a.get("consignee"), "country", region(a.getString("country")),
						"province", region(a.getString("province")), "city", region(a.getString("city")),
						"district", region(a.getString("district")), "address", a.get("address"), "tel", a.get("mobile"),
						"mobile", a.get("mobile"), "z_lat", a.get("z_lat"), "z_lng", a.get("z_lng")),
				"datas", new JSONArray(new ArrayList<Object>(rows))));
	}

	/** 团购详情; is_start 1 团长, 2 团员; start_time/end_time 为 epoch 秒 */
	JSONObject groupDetail(JSONObject u, Map<String, String> p) {
		JSONObject o = mine(orders, u, v(p, "order_id"));
		JSONObject gr = o == null ? null : find(groups, "group_buy_id", o.getString("group_id"));
		if (gr == null) return fail(10030, "订单不存在");
		JSONObject it = o.getJSONArray("goods").getJSONObject(0), g = find(goods, "goods_id", it.getString("goods_id"));
		JSONArray gl = new JSONArray();
		gl.add(obj("rec_id", it.get("rec_id"), "goods_id", g.get("goods_id"), "goods_name", g.get("goods_name"), "goods_price",
				it.get("goods_price"), "brand_name", brandName(g), "goods_img", img(g), "goods_number", it.get("goods_number")));
		boolean leader = gr.get("user_id").equals(u.get("user_id"));
		return ok(obj("goodlist", gl, "orderinfo", obj("order_id", o.get("order_id"), "order_sn", o.get("order_sn"),
				"pay_time", o.get("pay_time"), "order_status", paid(o) ? "1" : "0", "start_time", gr.get("start_time"),
				"end_time", String.valueOf(endTime(gr)), "goods_buy_cnt", String.valueOf(groupCount(gr)),
				"start_user", alias(find(users, "user_id", gr.getString("user_id"))), "add_user", alias(u),
				"address", fullAddress(find(addresses, "address_id", gr.getString("address_id"))), "is_start", leader ? "1" : "2")));
	}

	long endTime(JSONObject gr) {
		return gr.getLongValue("start_time") + Math.round(gr.getDoubleValue("limit_days") * 86400);
	}

	boolean running(JSONObject gr) {
		return endTime(gr) > now();
	}

	int groupCount(JSONObject gr) {
		int n = 0;
		for (JSONObject o : where(orders, "group_id", gr.getString("group_buy_id")))
			n += o.getJSONArray("goods").getJSONObject(0).getIntValue("goods_number");
		return n;
	}

	// ---------------------------------------------------------------- VIP 定制

	JSONObject searchGoods(Map<String, String> p) {
		String q = v(p, "goods_name").toLowerCase(Locale.ROOT);
		JSONArray a = new JSONArray();
		for (JSONObject g : goods)
			if (g.getString("goods_name").toLowerCase(Locale.ROOT).contains(q) || g.getString("brief").contains(q))
				a.add(obj("id", g.get("goods_id"), "name", g.get("goods_name"), "brief", g.get("brief"),
						"shop_price", g.get("shop_price"), "market_price", g.get("market_price"), "promote_price", g.get("promote_price"),
						"goods_img", img(g), "is_custom", g.get("is_custom"), "goods_grade", g.get("goods_grade"),
						"comment_number", g.get("comment_number"), "sales_count", g.get("sales_count")));
		return a.isEmpty() ? fail(10004, "没有找到相关商品") : ok(a);
	}

	JSONObject businessList(Map<String, String> p) {
		JSONArray a = new JSONArray();
		for (JSONObject b : where(businesses, "c_id", v(p, "category_id"))) a.add(b);
		return a.isEmpty() ? fail(10004, "该品类暂无商家") : ok(a);
	}

	JSONObject custom(JSONObject u, Map<String, String> p, String op, Map<String, byte[]> files) {
		if (op.equals("add_order")) {
			JSONObject addr = mine(addresses, u, "address_id", v(p, "address_id"));
			if (addr == null) return fail(10011, "请选择收货地址");
			int cat = (int) num(v(p, "category_id"));
			if (cat < 1 || cat > customCategories.size()) return fail(10050, "请选择定制品类");
			JSONObject b = null;
			for (JSONObject x : where(businesses, "c_id", String.valueOf(cat)))
				if (x.get("custom_cmpy_name").equals(v(p, "cmp_name"))) b = x;
			if (b == null) return fail(10051, "请选择定制商家");
			String id = id();
			JSONArray images = new JSONArray();
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				String path = "images/custom/" + id + "_" + images.size() + ".jpg";
				uploads.put(path, f.getValue());
				images.add(path);
			}
			long t = now();
			customOrders.add(obj("order_id", id, "user_id", u.get("user_id"), "category_id", String.valueOf(cat), "goods_id", v(p, "goods_id"),
					"custom_cmp_name", b.get("custom_cmpy_name"), "address_id", addr.get("address_id"), "user_message",
					v(p, "user_message"), "pay_status", "0", "order_status", "0", "order_flow", "1", "buy_time", String.valueOf(t),
					"images", images, "order_sn", "DZ" + day(t) + String.format("%04d", Integer.parseInt(id))));
			JSONArray a = new JSONArray();
			a.add(obj("order_id", id));
			return ok(a);
		}
		if (op.equals("order_list")) {
			JSONArray a = new JSONArray();
			for (JSONObject o : where(customOrders, "user_id", u.getString("user_id")))
				if (v(p, "pay_status").isEmpty() || v(p, "pay_status").equals(o.get("pay_status"))) a.add(customRow(o));
			return ok(a);
		}
		JSONObject o = mine(customOrders, u, v(p, "order_id"));
		if (o == null) return fail(10030, "订单不存在");
		if (op.equals("order_detail")) {
			JSONArray a = new JSONArray();
			a.add(customRow(o));
			return ok(a);
		}
		if (op.equals("apply_cancel")) {
			if (!"2".equals(o.get("pay_status"))) return fail(10052, "订单尚未支付");
			if (o.getIntValue("order_flow") > 2) return fail(10053, "无法进行退订申请,请联系客服");
			if ("7".equals(o.get("order_status"))) return fail(10054, "已申请退订，请耐心等待");
			o.put("order_status", "7");
			return ok(null);
		}
		return fail(10001, "未知的操作: " + op);
	}

	/** goods_img: 第一张上传的图片, 没有时是所定制商品的图片 */
	JSONObject customRow(JSONObject o) {
		JSONArray im = o.getJSONArray("images");
		JSONObject g = find(goods, "goods_id", o.getString("goods_id"));
		return obj("order_id", o.get("order_id"), "goods_id", g == null ? "" : g.get("goods_id"), "order_sn", o.get("order_sn"), "custom_cmp_name", o.get("custom_cmp_name"),
				"user_message", o.get("user_message"), "pay_status", o.get("pay_status"), "order_status", o.get("order_status"),
				"order_flow", o.get("order_flow"), "buy_time", time(o.getLongValue("buy_time")),
				"category_name", customCategories.getString(o.getIntValue("category_id") - 1),
				"goods_img", !im.isEmpty() ? url(im.getString(0)) : g == null ? "" : img(g));
	}

	// ---------------------------------------------------------------- 用户

	JSONObject signin(Map<String, String> p) {
		JSONObject u = null;
		for (JSONObject x : users)
			if (x.get("user_name").equals(v(p, "name")) || x.get("mobile_phone").equals(v(p, "name"))) u = x;
		if (u == null || !u.get("password").equals(p.get("password"))) return fail(10020, "用户名或密码错误");
		String sid;
		do sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		while (sessions.containsKey(sid));
		sessions.put(sid, u.getString("user_id"));
		int awaitPay = 0, awaitShip = 0, shipped = 0, finished = 0;
		for (JSONObject o : where(orders, "user_id", u.getString("user_id"))) {
			if (!paid(o)) awaitPay++;
			else if ("0".equals(o.get("shipping_status"))) awaitShip++;
			else if ("1".equals(o.get("shipping_status"))) shipped++;
			else finished++;
		}
		return ok(obj("session", obj("sid", sid, "uid", u.get("user_id")), "user", obj("id", u.get("user_id"),
				"name", u.get("user_name"), "rank_name", u.get("rank_name"), "rank_level", u.getIntValue("rank_level"),
				"collection_num", String.valueOf(where(favourites, "user_id", u.getString("user_id")).size()),
				"email", u.get("email"), "nickname", u.get("nickname"), "msg_push", "1", "icon", u.get("icon"),
				"order_num", obj("await_pay", String.valueOf(awaitPay), "await_ship", String.valueOf(awaitShip),
						"shipped", String.valueOf(shipped), "finished", String.valueOf(finished)))));
	}

	JSONObject signup(Map<String, String> p) {
		return newUser(v(p, "name"), p.get("password"), v(p, "mobile_phone"), "注册用户", "1", "");
	}

	/** 用 VIP 或企业邀请码注册; content 是扫到的文字: 邀请码本身, 或含 "code" 的 JSON */
	JSONObject special(Map<String, String> p) {
		String code = v(p, "content");
		if (code.startsWith("{")) {
			try {
				code = JSON.parseObject(code).getString("code");
			} catch (RuntimeException e) {
				code = "";
			}
		}
		JSONObject c = find(codes, "code", code == null ? "" : code.trim());
		if (c == null) return fail(10055, "邀请码无效");
		boolean vip = "vip".equals(c.get("kind"));
		return newUser(v(p, "user[name]"), p.get("user[password]"), v(p, "mobile_phone"), vip ? "VIP会员" : "企业会员",
				vip ? "3" : "2", vip ? c.getString("namecall") : "");
	}

	JSONObject newUser(String name, String password, String phone, String rank, String level, String nickname) {
		if (name.isEmpty() || password == null || password.isEmpty()) return fail(10056, "用户名和密码不能为空");
		if (!phone.matches("1\\d{10}")) return fail(10078, "手机号码格式有误");
		for (JSONObject x : users)
			if (x.get("user_name").equals(name) || x.get("mobile_phone").equals(phone)) return fail(10057, "用户名或手机已存在");
		String id = id();
		users.add(obj("user_id", id, "user_name", name, "password", password, "mobile_phone", phone, "email", "", "rank_name", rank,
				"rank_level", level, "nickname", nickname, "sex", "1", "birthday", "", "signature", "", "id_card", "",
				"constellation", "", "shop_hobby", "", "brand_hobby", "", "wallet_money", "0.00", "icon", "images/icon/" + id + ".png"));
		return ok(null);
	}

	/** 发短信验证码 (打印出来); 码由 SMSSDK 替身的同一条规则决定 */
	JSONObject yanzheng(Map<String, String> p) {
		String phone = v(p, "mobile_phone");
		if (!phone.matches("1\\d{10}")) return fail(10078, "手机号码格式有误");
		if (find(users, "mobile_phone", phone) != null) return fail(10079, "该号码已被注册");
		sms(phone, "您的验证码是" + cn.smssdk.SMSSDK.codeFor(phone) + "，请勿告诉他人。");
		return ok(null);
	}

	/** 找回密码: 帐号与手机相符时设新密码并以短信发出 */
	JSONObject forgetpwd(Map<String, String> p) {
		JSONObject u = find(users, "user_name", v(p, "user_name"));
		if (u == null || !u.get("mobile_phone").equals(v(p, "phone"))) return fail(10021, "手机号码与帐号不符合");
		String pwd = String.format("%06d", random.nextInt(1000000));
		u.put("password", pwd);
		sms(u.getString("mobile_phone"), "您在月牙白商城的新密码是" + pwd + "，请登录后及时修改。");
		return ok(obj("pwd", pwd));
	}

	JSONObject security(JSONObject u, Map<String, String> p, String op) {
		if (!op.equals("password")) return fail(10001, "未知的操作: " + op);
		if (!u.get("password").equals(p.get("old_password"))) return fail(10022, "旧密码错误");
		if (v(p, "new_password").isEmpty()) return fail(10023, "新密码不能为空");
		u.put("password", p.get("new_password"));
		return ok(obj("text", "密码修改成功"));
	}

	JSONObject setCenter(JSONObject u, Map<String, String> p, String op) {
		if (op.equals("show")) {
			JSONObject a = defaultAddress(u);
			int star = u.getIntValue("constellation");
			return ok(obj("user_id", u.get("user_id"), "user_name", u.get("user_name"), "mobile_phone", u.get("mobile_phone"),
					"email", u.get("email"), "name", u.get("nickname"), "sex", u.get("sex"), "birthday", u.get("birthday"),
					"signature", u.get("signature"), "id_card", u.get("id_card"),
					"constellation", star >= 1 && star <= 12 ? STARS[star - 1] : "", "shop_hobby", u.get("shop_hobby"),
					"brand_hobby", u.get("brand_hobby"), "wallet_money", u.get("wallet_money"),
					"address_id", obj("country", a == null ? "" : region(a.getString("country")),
							"province", a == null ? "" : region(a.getString("province")), "city", a == null ? "" : region(a.getString("city")),
							"district", a == null ? "" : region(a.getString("district")), "address", a == null ? "" : a.get("address"))));
		}
		if (op.equals("update")) {
			String[][] keys = { { "u[name]", "nickname" }, { "u[signature]", "signature" }, { "u[sex]", "sex" },
					{ "u[id_card]", "id_card" }, { "u[shop_hobby]", "shop_hobby" }, { "u[brand_hobby]", "brand_hobby" },
					{ "u[constellation]", "constellation" }, { "u[birthday]", "birthday" } };
			for (String[] k : keys)
				if (p.containsKey(k[0])) u.put(k[1], v(p, k[0]));
			return ok(null);
		}
		return fail(10001, "未知的操作: " + op);
	}

	JSONObject icon(JSONObject u, Map<String, byte[]> files) {
		byte[] img = files.get("img");
		if (img == null || img.length == 0) return fail(10060, "请选择图片");
		String path = "images/upload/icon_" + u.get("user_id") + "_" + id() + ".jpg";
		uploads.put(path, img);
		u.put("icon", path);
		return ok(obj("icon", path));
	}

	/** 提现: 不能超过钱包余额 */
	JSONObject drawCash(JSONObject u, Map<String, String> p) {
		double m = num(v(p, "getmoney")), balance = u.getDoubleValue("wallet_money");
		if (!(m > 0)) return fail(10070, "提现金额有误");
		if (m > balance + 1e-9) return fail(10071, "提现金额超过钱包余额");
		u.put("wallet_money", money(balance - m));
		return ok(obj("msg", "提现申请成功，￥" + money(m) + " 将转入尾号" + tail(v(p, "cardNumber")) + "的银行卡"));
	}

	JSONObject collect(JSONObject u, Map<String, String> p, String op) {
		if (op.equals("list")) {
			JSONArray a = new JSONArray();
			for (JSONObject f : where(favourites, "user_id", u.getString("user_id"))) {
				JSONObject g = find(goods, "goods_id", f.getString("goods_id"));
				a.add(obj("rec_id", f.get("rec_id"), "goods_id", g.get("goods_id"), "name", g.get("goods_name"), "market_price",
						g.get("market_price"), "shop_price", g.get("shop_price"), "promote_price", g.get("promote_price"),
						"img", obj("url", img(g))));
			}
			return a.isEmpty() ? fail(10004, "没有数据啦") : ok(a);
		}
		if (op.equals("add")) {
			JSONObject g = find(goods, "goods_id", v(p, "goods_id"));
			if (g == null) return fail(10002, "商品不存在");
			for (JSONObject f : where(favourites, "user_id", u.getString("user_id")))
				if (f.get("goods_id").equals(g.get("goods_id"))) return fail(10080, "您已收藏过该商品");
			JSONObject f = obj("rec_id", id(), "user_id", u.get("user_id"), "goods_id", g.get("goods_id"));
			favourites.add(f);
			return ok(null);
		}
		if (op.equals("delete")) {
			JSONObject f = mine(favourites, u, "rec_id", v(p, "rec_id"));
			if (f == null) return fail(10081, "收藏不存在");
			favourites.remove(f);
			return ok(null);
		}
		return fail(10001, "未知的操作: " + op);
	}

	/** 消息: i 为 1 未读, 2 已读 */
	JSONObject msgPush(JSONObject u, Map<String, String> p, String op) {
		if (op.equals("list")) {
			JSONArray a = new JSONArray();
			for (JSONObject m : where(messages, "user_id", u.getString("user_id")))
				a.add(obj("id", m.get("id"), "title", m.get("title"), "content", m.get("content"), "state", "1", "time", m.get("time"),
						"i", "1".equals(m.get("read")) ? "2" : "1"));
			return a.isEmpty() ? fail(10004, "推送区没有任何信息") : ok(obj("msg_push", a));
		}
		if (op.equals("update")) {
			JSONObject m = mine(messages, u, "id", v(p, "push_id"));
			if (m == null) return fail(10082, "消息不存在");
			if (v(p, "act").equals("read")) m.put("read", "1");
			else if (v(p, "act").equals("delete")) messages.remove(m);
			else return fail(10001, "未知的操作: " + v(p, "act"));
			return ok(null);
		}
		return fail(10001, "未知的操作: " + op);
	}

	/** 促销商品推送: 正在促销期内的商品 */
	JSONObject goodsPush() {
		JSONArray a = new JSONArray();
		for (JSONObject g : where(goods, "is_promote", "1"))
			if (g.getLongValue("promote_start_date") <= now() && now() <= g.getLongValue("promote_end_date"))
				a.add(obj("goods_id", g.get("goods_id"), "goods_sn", g.get("goods_sn"), "goods_name", g.get("goods_name"),
						"market_price", g.get("market_price"), "shop_price", g.get("promote_price"), "goods_thumb", img(g),
						"promote_start_date", g.get("promote_start_date"), "promote_end_date", g.get("promote_end_date")));
		return a.isEmpty() ? fail(10004, "推送区没有任何信息") : ok(a);
	}

	// ---------------------------------------------------------------- 地址与文章

	JSONArray addressList(JSONObject u) {
		JSONArray a = new JSONArray();
		for (JSONObject x : where(addresses, "user_id", u.getString("user_id")))
			a.add(obj("id", x.get("address_id"), "address_name", x.get("address_name"), "consignee", x.get("consignee"),
					"mobile", x.get("mobile"), "email", x.get("email"), "zipcode", x.get("zipcode"), "sign_building", x.get("sign_building"),
					"best_time", x.get("best_time"), "address", x.get("address"),
					"province_id", x.get("province"), "city_id", x.get("city"), "district_id", x.get("district"),
					"country_name", region(x.getString("country")), "province_name", region(x.getString("province")),
					"city_name", region(x.getString("city")), "district_name", region(x.getString("district")),
					"default_address", x.get("default_address"), "default_add", fullAddress(x), "z_lat", x.get("z_lat"), "z_lng", x.get("z_lng")));
		return a;
	}

	JSONObject saveAddress(JSONObject u, Map<String, String> p, boolean add) {
		JSONObject x = add ? obj("address_id", id(), "user_id", u.get("user_id"), "default_address", defaultAddress(u) == null ? "1" : "0")
				: mine(addresses, u, "address_id", v(p, "address_id"));
		if (x == null) return fail(10090, "地址不存在");
		if (v(p, "address[consignee]").isEmpty() || v(p, "address[address]").isEmpty() || v(p, "address[mobile]").isEmpty())
			return fail(10091, "请填写完整的收货信息");
		if (Double.isNaN(num(v(p, "address[z_lat]"))) || Double.isNaN(num(v(p, "address[z_lng]")))) return fail(10092, "地址坐标有误");
		for (String k : new String[] { "address_name", "consignee", "address", "email", "zipcode", "mobile", "sign_building",
				"best_time", "country", "province", "city", "district", "z_lat", "z_lng" })
			x.put(k, v(p, "address[" + k + "]"));
		if (add) addresses.add(x);
		return ok(addressList(u));
	}

	JSONObject deleteAddress(JSONObject u, Map<String, String> p) {
		JSONObject x = mine(addresses, u, "address_id", v(p, "address_id"));
		if (x == null) return fail(10090, "地址不存在");
		addresses.remove(x);
		List<JSONObject> rest = where(addresses, "user_id", u.getString("user_id"));
		if ("1".equals(x.get("default_address")) && !rest.isEmpty()) rest.get(0).put("default_address", "1");
		return ok(addressList(u));
	}

	JSONObject setDefault(JSONObject u, Map<String, String> p) {
		JSONObject x = mine(addresses, u, "address_id", v(p, "address_id"));
		if (x == null) return fail(10090, "地址不存在");
		for (JSONObject y : where(addresses, "user_id", u.getString("user_id"))) y.put("default_address", y == x ? "1" : "0");
		return ok(addressList(u));
	}

	JSONObject area(Map<String, String> p) {
		JSONArray a = new JSONArray();
		for (JSONObject r : where(regions, "parent_id", v(p, "parent_id")))
			a.add(obj("region_id", r.get("region_id"), "parent_id", r.get("parent_id"), "region_name", r.get("region_name"),
					"region_type", r.get("region_type"), "agency_id", "0"));
		return ok(a);
	}

	JSONObject article(Map<String, String> p) {
		String html = articles.getString(v(p, "article_id"));
		return html == null ? fail(10093, "文章不存在") : ok(html);
	}

	// ---------------------------------------------------------------- 共用

	static JSONObject ok(Object data) {
		JSONObject r = obj("status", obj("succeed", 1, "error_code", 0, "error_desc", ""));
		if (data != null) r.put("data", data);
		return r;
	}

	static JSONObject fail(int code, String desc) {
		return obj("status", obj("succeed", 0, "error_code", code, "error_desc", desc));
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static String v(Map<String, String> p, String k) {
		String s = p.get(k);
		return s == null ? "" : s.trim();
	}

	static JSONObject find(List<JSONObject> l, String k, String value) {
		for (JSONObject o : l)
			if (o.getString(k) != null && o.getString(k).equals(value)) return o;
		return null;
	}

	static List<JSONObject> where(List<JSONObject> l, String k, String value) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject o : l)
			if (o.getString(k) != null && o.getString(k).equals(value)) r.add(o);
		return r;
	}

	/** 属于该用户的一行 */
	static JSONObject mine(List<JSONObject> l, JSONObject u, String k, String value) {
		JSONObject o = find(l, k, value);
		return o != null && o.get("user_id").equals(u.get("user_id")) ? o : null;
	}

	static JSONObject mine(List<JSONObject> l, JSONObject u, String orderId) {
		return mine(l, u, "order_id", orderId);
	}

	JSONObject defaultAddress(JSONObject u) {
		for (JSONObject a : where(addresses, "user_id", u.getString("user_id")))
			if ("1".equals(a.get("default_address"))) return a;
		return null;
	}

	String region(String id) {
		JSONObject r = find(regions, "region_id", id);
		return r == null ? "" : r.getString("region_name");
	}

	String fullAddress(JSONObject a) {
		return region(a.getString("province")) + region(a.getString("city")) + region(a.getString("district")) + a.getString("address");
	}

	String brandName(JSONObject g) {
		JSONObject b = find(brands, "brand_id", g.getString("brand_id"));
		return b == null ? "" : b.getString("brand_name");
	}

	JSONArray rankPrices(JSONObject g) {
		JSONArray a = new JSONArray();
		for (JSONObject r : ranks)
			a.add(obj("rank_name", r.get("rank_name"), "price", money(g.getDoubleValue("shop_price") * r.getDoubleValue("discount"))));
		return a;
	}

	static String alias(JSONObject u) {
		return u.getString("nickname") == null || u.getString("nickname").isEmpty() ? u.getString("user_name") : u.getString("nickname");
	}

	static boolean paid(JSONObject o) {
		return "2".equals(o.get("pay_status"));
	}

	/** 商品图片的绝对地址 (这些界面不加 ServerURL) */
	static String img(JSONObject g) {
		return url("images/goods/" + g.get("goods_id") + ".png");
	}

	static String url(String rel) {
		return Constant.ServerURL + rel;
	}

	/** 两处地址 (z_lat/z_lng) 的球面距离, 公里 */
	static double km(JSONObject a, JSONObject b) {
		double la1 = Math.toRadians(a.getDoubleValue("z_lat")), la2 = Math.toRadians(b.getDoubleValue("z_lat"));
		double dla = la2 - la1, dlo = Math.toRadians(b.getDoubleValue("z_lng") - a.getDoubleValue("z_lng"));
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	static String money(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	static String tail(String card) {
		return card.length() > 4 ? card.substring(card.length() - 4) : card;
	}

	String id() {
		return String.valueOf(nextId++);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String day(long t) {
		return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(t * 1000));
	}

	static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(t * 1000));
	}

	static void sms(String phone, String text) {
		System.out.println("[shop] SMS to " + phone + ": " + text);
	}
}
