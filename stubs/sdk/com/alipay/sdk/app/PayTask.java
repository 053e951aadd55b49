/*
 * Stand-in for the Alipay SDK's PayTask (a billing service that can't be had here): every payment
 * answers "not paid" (the user cancelled). Only test code may replace the gateway.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public interface Gateway {
		String pay(String orderInfo);
	}

	public static Gateway gateway = new Gateway() {
		@Override
		public String pay(String orderInfo) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
	};

	public PayTask(Activity activity) {
	}

	/** Called on a worker thread, as the real call waits for the user. */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		return gateway.pay(orderInfo);
	}
}
