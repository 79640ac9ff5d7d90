// Stand-in for the AMap location SDK: the error state that AMapLocation.getAMapException() returns.
package com.amap.api.location;

/** Error code 0 means the fix is good; any other code names why locating failed. */
public class AMapLocException {

	/** The fix is good. */
	static final int NONE = 0;
	/** The app lacks the location permission Android asks for. */
	static final int NO_PERMISSION = 1;
	/** The device has no such location provider. */
	static final int NO_PROVIDER = 2;

	private final int errorCode;
	private final String errorMessage;

	AMapLocException(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
