// Stand-in for the WeChat SDK: makes the IWXAPI handle. WeChat is not installed here, so the handle
// answers as the SDK does then: registerApp and sendReq return false, nothing is shared or paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	/**
	 * Context and appId are ignored; the WeChat SDK's handle keeps the app id.
	 */
	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.i("WXAPI", "WeChat is not installed; request "
						+ (req == null ? null : req.getClass().getSimpleName()) + " not sent");
				return false;
			}
		};
	}
}
