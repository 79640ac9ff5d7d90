// Stand-in for the WeChat SDK: the handle an app talks to WeChat through (sign-in, share, pay).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	/** Registers the app id with WeChat; true when WeChat took it. */
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** Hands the request to WeChat; false when WeChat can't take it (then nothing happens). */
	boolean sendReq(BaseReq req);
}
