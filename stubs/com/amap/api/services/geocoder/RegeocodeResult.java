// Stand-in for the AMap search SDK: the answer type of a reverse geocode. OnGeocodeSearchListener
// names it; this stand-in offers no reverse search, so none is ever made.
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	RegeocodeResult() {
	}
}
