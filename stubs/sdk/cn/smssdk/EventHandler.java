/* Stand-in for SMSSDK's EventHandler: told the outcome of each gateway request. */
package cn.smssdk;

public abstract class EventHandler {
	/**
	 * event: SMSSDK.EVENT_*; result: SMSSDK.RESULT_COMPLETE or RESULT_ERROR; data: the phone number
	 * on success, a Throwable saying what failed on error. Called on a worker thread.
	 */
	public void afterEvent(int event, int result, Object data) {
	}
}
