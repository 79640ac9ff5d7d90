// Stand-in for the WeChat SDK: what every request sent to WeChat has.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/** The caller's tag for this request, to match WeChat's answer to it. */
	public String transaction;
}
