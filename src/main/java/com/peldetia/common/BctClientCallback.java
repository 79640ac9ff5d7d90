/*
 * No-op base callback; each caller overrides only the lifecycle hooks it needs.
 */
package com.peldetia.common;

public class BctClientCallback {

	public void onStart() {}
	public void onFinish() {}
	public void onSuccess(Object obj) {}
	public void onFailure(String s) {}
	public void onProgress(int totalLength, int expend) {}
}
