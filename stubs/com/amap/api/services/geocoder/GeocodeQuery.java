// Stand-in for the AMap search SDK: a place name to look up, optionally within a city.
package com.amap.api.services.geocoder;

public class GeocodeQuery {

	private final String locationName;
	private final String city;

	/** city may be null: then the name is looked up as it stands. */
	public GeocodeQuery(String locationName, String city) {
		this.locationName = locationName;
		this.city = city;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getCity() {
		return city;
	}
}
