/*
 * Working stand-in for the shop's server (月牙白商城服务端的可运行替身): the HTTP side, on the JDK's own server.
 * Tests and the start call ShopServer.start() (idempotent) and ShopServer.reset() (back to the seed).
 */
package com.evretix.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evretix.util.Constant;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 商城服务端的可运行替身 (a working stand-in for the shop's server), 用 JDK 自带的 HTTP 服务器:
 * POST {Constant.API} 收表单 (urlencoded 或 multipart) 交给 {@link Shop} 处理; GET images/... 送图片
 * (上传的原样, 其余现画一张纯色 PNG), qrcode/ 与 barcode/ 送 zxing 现画的码, logistics 送物流跟踪页.
 * 地址与端口取自 Constant.ServerURL (系统属性 shop.server). 同一个 JVM 里只起一个 (不同的类加载器也一样).
 */
public final class ShopServer {
	private static final String NAME = "com.evretix.server:type=ShopServer";
	private static final Shop shop = new Shop();

	private ShopServer() {
	}

	/** 启动 (已在运行则什么也不做); 服务线程都是守护线程 */
	public static synchronized void start() {
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(NAME);
			if (mbs.isRegistered(name)) return;
			if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
			shop.load();
			URI base = new URI(Constant.ServerURL);
			final String root = base.getPath().endsWith("/") ? base.getPath() : base.getPath() + "/";
			final String api = new URI(Constant.API).getPath();
			final HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort() < 0 ? 80 : base.getPort()), 0);
			server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "shop-server");
					t.setDaemon(true);
					return t;
				}
			}));
			server.createContext(root, new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					try {
						route(ex, root, api);
					} catch (Throwable e) {
						e.printStackTrace();
						send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
					} finally {
						ex.close();
					}
				}
			});
			// HttpServer 的分派线程继承创建者的守护属性, 所以从一个守护线程里启动
			Thread starter = new Thread(new Runnable() {
				public void run() {
					server.start();
				}
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			mbs.registerMBean(new StandardMBean(new Runnable() {
				public void run() {
					shop.load();
				}
			}, Runnable.class), name);
			System.out.println("[shop] server on " + Constant.ServerURL + " (api " + Constant.API + ")");
		} catch (Exception e) {
			throw new IllegalStateException("shop server did not start on " + Constant.ServerURL, e);
		}
	}

	/** 重新读入种子数据 (会话, 购物车, 订单... 都回到种子的样子) */
	public static void reset() {
		start();
		try {
			ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NAME), "run", null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void route(HttpExchange ex, String root, String api) throws IOException {
		String path = ex.getRequestURI().getPath(), rel = path.startsWith(root) ? path.substring(root.length()) : path;
		if (path.equals(api)) {
			Map<String, String> fields = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = readAll(ex.getRequestBody());
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) multipart(body, param(type, "boundary"), fields, files);
			else form(new String(body, StandardCharsets.ISO_8859_1), charset(type), fields);
			System.out.println("[shop] " + fields.get("action") + (fields.containsKey("operation") ? " " + fields.get("operation") : ""));
			JSONObject reply = shop.call(fields, files);
			send(ex, 200, "application/json; charset=UTF-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
		} else if (rel.startsWith("images/")) {
			byte[] up;
			synchronized (shop) {
				up = shop.uploads.get(rel);
			}
			if (up != null) send(ex, 200, "image/jpeg", up);
			else send(ex, 200, "image/png", png(plain(rel)));
		} else if (rel.matches("(qrcode|barcode)/\\d+\\.png")) {
			String id = rel.substring(rel.indexOf('/') + 1, rel.length() - 4);
			JSONObject g;
			synchronized (shop) {
				g = Shop.find(shop.goods, "goods_id", id);
			}
			if (g == null) send(ex, 404, "text/plain", new byte[0]);
			else if (rel.startsWith("qrcode")) send(ex, 200, "image/png", png(code(Constant.ServerURL + "goods?id=" + id, BarcodeFormat.QR_CODE, 300, 300)));
			else send(ex, 200, "image/png", png(code(g.getString("goods_sn"), BarcodeFormat.CODE_128, 400, 120)));
		} else if (rel.equals("logistics")) {
			String q = ex.getRequestURI().getQuery(), html;
			synchronized (shop) {
				html = shop.trackingPage(q != null && q.startsWith("order_id=") ? q.substring(9) : "");
			}
			if (html == null) send(ex, 404, "text/html; charset=UTF-8", "<html><body>未找到该订单的物流信息</body></html>".getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** a=1&b=2 (百分号编码按 cs 解码) */
	static void form(String s, Charset cs, Map<String, String> into) {
		try {
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs.name()),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs.name()));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** multipart/form-data: 文本字段放进 fields, 带 filename 的部分放进 files */
	static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // 结尾
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), head);
			if (head < 0 || next < 0) break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] content = new byte[next - head - 4];
			System.arraycopy(body, head + 4, content, 0, content.length);
			String disposition = "", type = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) disposition = line;
				if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
			}
			String name = param(disposition, "name");
			if (name != null) {
				if (param(disposition, "filename") != null) files.put(name, content);
				else fields.put(name, new String(content, charset(type)));
			}
			pos = next + 2;
		}
	}

	/** 头里 key=value 或 key="value" 的值 */
	static String param(String header, String key) {
		for (String part : header.split(";")) {
			String p = part.trim();
			if (p.toLowerCase().startsWith(key + "=")) {
				String v = p.substring(key.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	static Charset charset(String type) {
		String cs = type == null ? null : param(type, "charset");
		try {
			return cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
		} catch (RuntimeException e) {
			return StandardCharsets.UTF_8;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** 一张纯色小图, 颜色随路径而定, 好分辨 */
	static BufferedImage plain(String path) {
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.35f, 0.95f);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 120; x++) img.setRGB(x, y, rgb);
		return img;
	}

	/** zxing 画的二维码或条形码 */
	static BufferedImage code(String text, BarcodeFormat format, int w, int h) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.MARGIN, 2);
			if (format == BarcodeFormat.QR_CODE) hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix m = format == BarcodeFormat.QR_CODE ? new QRCodeWriter().encode(text, format, w, h, hints)
					: new Code128Writer().encode(text, format, w, h, hints);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
			return img;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
