/*
 * Stand-in for ShareSDK's OnekeyShare (the social-network share panel): show() hands the title, the
 * text and the links to Android's share chooser (ACTION_SEND).
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String title;
	private String titleUrl;
	private String text;
	private String imageUrl;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void show(Context context) {
		StringBuilder body = new StringBuilder(text != null ? text : "");
		// The links go along as text lines unless the text already holds them.
		for (String link : new String[] { titleUrl, imageUrl }) {
			if (link != null && body.indexOf(link) < 0) {
				body.append(body.length() > 0 ? "\n" : "").append(link);
			}
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		context.startActivity(Intent.createChooser(send, title));
	}
}
