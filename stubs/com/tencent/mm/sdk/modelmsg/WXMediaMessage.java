// Stand-in for the WeChat SDK: the message a share carries (title, description, thumbnail, page).
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

	public String title;
	public String description;
	/** The thumbnail as JPEG bytes; null when none was given. */
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	/**
	 * Only web pages here; the WeChat SDK accepts any IMediaObject.
	 */
	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Keeps the picture as JPEG bytes; a null picture leaves no thumbnail. */
	public void setThumbImage(Bitmap image) {
		if (image == null) {
			thumbData = null;
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}
}
