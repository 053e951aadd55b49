/*
 * Stand-in for the SMSSDK gateway (an SMS service that can't be had here). A phone's code comes from
 * one rule, codeFor, which the shop server's user/yanzheng uses too. submitVerificationCode checks
 * a code against it and reports to every registered handler on a worker thread.
 */
package cn.smssdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;

	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

	public static void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	/** The four-digit code sent to a phone. */
	public static String codeFor(String phone) {
		return String.format("%04d", Math.abs(phone.trim().hashCode()) % 10000);
	}

	public static void submitVerificationCode(String country, final String phone, final String code) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean right = codeFor(phone).equals(code);
				Object data = right ? phone : new Throwable("验证码错误");
				for (EventHandler handler : handlers) {
					handler.afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, right ? RESULT_COMPLETE : RESULT_ERROR, data);
				}
			}
		}).start();
	}
}
