// Stand-in for the Tencent XG push SDK: the callback that hears how registerPush went.
package com.tencent.android.tpush;

public interface XGIOperateCallback {

	/** data is the device token. */
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
