/*
 * Map screen that locates the address passed in the "address" extra. onCreate forwards the saved
 * state to the MapView before init asks it for the map. init styles the map once, zooms out and
 * marks the last known location stored in Session, if there is one. The address is then geocoded
 * asynchronously: onGeocodeSearched centres on the first match at close zoom and marks it, or
 * shows a toast. The remaining lifecycle callbacks forward to the MapView so it follows the
 * activity.
 */
package com.peldetia.ffdog;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.peldetia.common.Session;

public class AMapActivity extends BaseActivity implements LocationSource,
												GeocodeSearch.OnGeocodeSearchListener{

	private AMap aMap;
	private MapView mapView;
	private String address;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		address = getIntent().getStringExtra("address");
		setContentView(R.layout.bdmap_activity);
		mapView = (MapView) findViewById(R.id.map);
		// Must come before init, which calls mapView.getMap().
		mapView.onCreate(savedInstanceState);
		init();
		geocodeSearch(address);
	}

	private void init() {
		getActionBar().setTitle("送货地图");
		// Makes the setup run once per activity instance, since aMap is kept after the first pass.
		if (aMap == null) {
			aMap = mapView.getMap();
			MyLocationStyle myLocationStyle = new MyLocationStyle();
			// A transparent stroke and fill with zero width hide the accuracy circle around the
			// my-location point.
			myLocationStyle.strokeColor(Color.TRANSPARENT);
			myLocationStyle.radiusFillColor(
					Color.TRANSPARENT);
			myLocationStyle.strokeWidth(0);
			aMap.setMyLocationStyle(myLocationStyle);
			// 设置定位监听
			aMap.setLocationSource(this);
			aMap.setMyLocationEnabled(true);
			// Zoom 3 is only the starting view; the marker call below or a geocode result moves
			// the camera closer.
			aMap.moveCamera(CameraUpdateFactory.zoomTo(3));
			
			//设置当前位置
			if(Session.getInstance().getaMapLocation()!=null){
				// This overload zooms to 18 without centring on the marker, so the view keeps its
				// current centre.
				addMaker(new MarkerOptions().position(
						new LatLng(Session.getInstance().getaMapLocation().getLatitude(),
								   Session.getInstance().getaMapLocation().getLongitude()))
	                    .icon(BitmapDescriptorFactory
	                            .fromResource(R.drawable.icon_st)));
			}
		}
	}
	
	/**
	 * 输入地址获得经纬度
	 * @param address
	 */
	private void geocodeSearch(String address) {
		GeocodeSearch geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		// name表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode，
		GeocodeQuery query = new GeocodeQuery(address, null);
		geocoderSearch.getFromLocationNameAsyn(query);
	}

	/**
	 * 地址转换经纬度
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
		// Only code 0 counts as success. Any other code is reported as a network problem, and a
		// success with no matches as not found.
		if (rCode == 0) {
			if (geocodeResult != null
					&& geocodeResult.getGeocodeAddressList() != null
					&& geocodeResult.getGeocodeAddressList().size() > 0) {
				// Only the first match is used, however many are returned.
				GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
				LatLonPoint point = address.getLatLonPoint();
				LatLng latlng = new LatLng(point.getLatitude(), point.getLongitude());
				// addMaker right after this moves the camera again to zoom 18 at the same point,
				// so the view ends at 18, not 15.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
				addMaker(latlng,
						new MarkerOptions().position(latlng).icon(
			                    BitmapDescriptorFactory
			                            .fromResource(R.drawable.icon_gcoding)));
				Log.i("geocodeResult",address.getFormatAddress());
			} else {
				Toast.makeText(this, "未搜索到地理位置", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "网络异常", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	
	}
	
	/**
     * 添加Marker到地图中
     *@param latLng
     *@param markerOptions
     */
	private void addMaker(LatLng latLng, MarkerOptions markerOptions){
		// Adds the marker, then centres on latLng at zoom 18.
		aMap.addMarker(markerOptions);
	    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
	}
	
	private void addMaker(MarkerOptions markerOptions){
		aMap.addMarker(markerOptions);
	    aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		
	}

	@Override
	public void deactivate() {
		
	}

}
