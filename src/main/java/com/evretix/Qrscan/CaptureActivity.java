/*
 * Scans a QR code from the camera preview and opens registration with the scanned text. The
 * preview is started when the surface is created and released when it is destroyed. onPreviewFrame
 * sends at most one frame at a time to a worker thread for decoding, using the decoding flag.
 * handler receives the result on the main thread: success starts RegisterActivity and closes this
 * screen, and failure clears the flag so the next frame is tried.
 */
package com.evretix.Qrscan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evretix.Activity.RegisterActivity;
import com.evretix.shop.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描二维码: 从相机预览帧里解出 VIP/企业邀请码, 带着 action, key (扫到的文字) 和 namecall 进入注册
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private String action;
	/**
	 * Set on the preview thread before a decode starts and cleared only by handler on failure, so
	 * frames that arrive during a decode are dropped.
	 */
	private boolean decoding = false;// 正在解一帧

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.decode_succeeded:
				String text = (String) msg.obj, namecall;
				try {
					// Text that is JSON without a namecall key gives an empty string, the same as
					// text that is not JSON.
					namecall = new JSONObject(text).optString("namecall");
				} catch (JSONException e) {
					namecall = "";// 只有邀请码, 没有称呼
				}
				// key is the full scanned text, whether or not it parsed as JSON.
				startActivity(new Intent(CaptureActivity.this, RegisterActivity.class).putExtra("action", action)
						.putExtra("key", text).putExtra("namecall", namecall));
				finish();
				break;
			case R.id.decode_failed:
				decoding = false;// 等下一帧
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_view);
		action = getIntent().getStringExtra("action");
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() with no argument opens the first back-facing camera; any failure is
			// only logged and leaves no preview running.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is removed before stopping and releasing, so no frame is delivered for
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	// 每一帧预览 (NV21); 上一帧还没解完就跳过
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (decoding) {
			return;
		}
		decoding = true;
		// Frame dimensions are read on the preview thread, because the buffer layout depends on
		// them.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The whole frame is used as the decode area, with no crop offset and no
				// horizontal flip.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
						size.width, size.height, false);
				try {
					String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
					handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
				} catch (ReaderException e) {
					// A frame with no readable code reports failure, which clears decoding so that
					// a later frame is decoded.
					handler.sendEmptyMessage(R.id.decode_failed);
				}
			}
		}).start();
	}
}
