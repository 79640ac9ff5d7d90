// Stand-in for the Tencent XG push SDK: there is no push service here, so registerPush always
// reports failure (on the main thread, later, as the service would answer).
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class XGPushManager {

	/** Error code of the failure: no push service to register with. */
	private static final int NO_SERVICE = -1;

	private XGPushManager() {
	}

	/**
	 * Context is ignored; the XG SDK registers the device through it.
	 */
	public static void registerPush(Context context, final XGIOperateCallback callback) {
		Log.i("XGPushManager", "no push service here; registration fails");
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFail(null, NO_SERVICE, "no push service");
			}
		});
	}
}
