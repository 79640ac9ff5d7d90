// Stand-in for the Testin crash report SDK: init does nothing; no crash reports leave the device.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {

	private TestinAgent() {
	}

	public static void init(Context context) {
	}
}
