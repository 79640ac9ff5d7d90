// Stand-in for the Alipay SDK's payment call. There is no Alipay here, so pay() answers unpaid:
// a result whose resultStatus is 4000 (payment failed). A test may make it answer paid (status
// 9000) by setting PayTask.answerPaid = true; it is false by default and nothing else sets it.
// Result format: resultStatus={code};memo={text};result={text}.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {

	/** Test switch: when true, pay() answers paid. Default false: unpaid. */
	public static volatile boolean answerPaid = false;

	/** activity: the screen paying (the real SDK shows its pages over it; nothing is shown here). */
	public PayTask(Activity activity) {
	}

	/** Pays the order described by orderInfo. Blocks like the real call: run it off the main thread. */
	public String pay(String orderInfo) {
		if (answerPaid) {
			Log.i("PayTask", "test switch set: answering paid for " + orderInfo);
			return "resultStatus={9000};memo={paid};result={" + orderInfo + "}";
		}
		Log.i("PayTask", "no Alipay here: answering unpaid for " + orderInfo);
		return "resultStatus={4000};memo={no Alipay service here};result={}";
	}
}
