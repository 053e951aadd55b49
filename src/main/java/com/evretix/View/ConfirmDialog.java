package com.evretix.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框: one dialog at a time with a title, a message and two buttons. The buttons call back
 * doConfirm and doCancel; the caller closes it with hideDailog.
 */
public class ConfirmDialog {
	private static AlertDialog dialog;

	public interface ClickListenerInterface {
		void doConfirm();

		void doCancel();
	}

	public static void showDailog(Context context, String title, String message, String confirmText,
			String cancelText, final ClickListenerInterface listener) {
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.doConfirm();
					}
				}).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.doCancel();
					}
				}).create();
		dialog.show();
	}

	public static void hideDailog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
