package com.evretix.View;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evretix.shop.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A countdown of hours, minutes and seconds that ticks once a second after start().
 */
public class TimeTextView extends LinearLayout {
	private boolean run = false;
	private long mday;
	private long mhour;
	private long mmin;
	private long msecond;// 天，小时，分钟，秒
	private long mend;// 结束的时刻 (ms)
	TextView Vhour; TextView Vmin; TextView Vseconds; 
	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		iniUI(context);
	}

	public TimeTextView(Context context) {
		super(context);
		iniUI(context);
	}

	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		iniUI(context);
	}

	public void iniUI(Context context) {
		View myView = LayoutInflater.from(context).inflate(
				R.layout.view_time_texviews, null);
		Vhour=(TextView) myView.findViewById(R.id.tv_hours);
		Vmin=(TextView) myView.findViewById(R.id.tv_minutes);
		Vseconds=(TextView) myView.findViewById(R.id.tv_seconds);
		addView(myView);
	}

	public boolean isRun() {
		return run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	public void start() {
		if (!isRun()) {
			setRun(true);
			// A TimerTask is scheduled once only and a cancelled Timer takes no more, so each start
			// gets a new Timer and a new task that runs task.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					task.run();
				}
			}, 1000, 1000); // 1s后启动任务，每1s执行一次
		}
	}

	// 离开窗口时停下计时线程, 回到窗口时按结束时刻接着倒计时
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isRun() && timer == null) {
			setTimes(Math.max(0, mend - System.currentTimeMillis()));
			setRun(false);
			start();
		}
	}

	/**
	 * times is a duration in ms. Example: 3,723,000 gives 1 h, 2 min, 3 s. Hours are not capped,
	 * so 90,000,000 gives mday 1 and mhour 25.
	 */
	public void setTimes(long times) {
		mend = System.currentTimeMillis() + times;
		Date endDate = new Date(times);
		Date curDate = new Date(1);
		mday = endDate.getTime() / (1000 * 60) / 60 / 24;
		mhour = endDate.getTime() / (1000 * 60 * 60);
		mmin = (endDate.getTime() - mhour * (1000 * 60 * 60)) / (1000 * 60);
		msecond = (endDate.getTime() - mmin * (1000 * 60) - mhour * (1000 * 60 * 60)) / 1000;
	}

	// 计算时间
	private void ComputeTime() {
		// Borrows downward. Seconds wrap to 59 from the minutes, minutes wrap to 59 from the
		// hours. Hours are the total hours, so when they run out the countdown ends at 00:00:00.
		msecond--;
		if (msecond < 0) {
			// 遍历分钟
			mmin--;
			msecond = 59;
			if (mmin < 0) {
				// 分钟遍历完，，从小时继续算
				mmin = 59;
				mhour = mhour - 1;
				if (mhour < 0) {
					// 小时算完，倒计时结束
					mhour = 0;
					mmin = 0;
					msecond = 0;
					mday = -1;
				}
			}
		}

	}
	Timer timer;
	/**
	 * Bound to the constructing thread's looper, so the TimerTask's text updates run there rather
	 * than on the Timer thread.
	 */
	private Handler mHandler = new Handler() {
	};

	TimerTask task = new TimerTask() {
		public void run() {

			mHandler.post(new Runnable() {// 通过 Handler 将 Runnable 投递到 UI 线程
				@Override
				public void run() {
					//当时间状态为开始时，逐步减秒，计算
					run = true;
					ComputeTime();
					// A negative day count marks the end: run clears and the timer stops.
					if (mday < 0) {
						setRun(false);
						if (timer != null) {
							timer.cancel();
						}
					}

					Vhour.setText(mhour < 10 ? "0" + mhour
							: mhour+ "");
					Vseconds.setText(msecond < 10 ? "0" + msecond : msecond
							+ "");

					Vmin.setText(mmin < 10 ? "0" + mmin : mmin + "");

				}
			});
		}
	};
	
}
