/*
 * Hosts the bottom tab bar and swaps fragments in one container, and also starts location
 * tracking, push registration, image loading and a silent re-login from saved credentials. Tab
 * clicks, broadcast actions and onResume all go through switchFragment, which hides the current
 * fragment, adds or shows the target and records it in the static mCurrentFragment. The home
 * fragment is only added on the first location callback, so until then mCurrentFragment is null
 * and switchFragment ignores every switch. Session is the shared store: login, location, cart and
 * tips are written there, and tab choices read it.
 */
package com.peldetia.ffdog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.fragment.FindPageFragment;
import com.peldetia.ffdog.fragment.GrabFragment;
import com.peldetia.ffdog.fragment.GrabGuideFragment;
import com.peldetia.ffdog.fragment.HomePagerFragment;
import com.peldetia.ffdog.fragment.MyPagerFragment;
import com.peldetia.ffdog.fragment.MySendPagerFragment;
import com.peldetia.ffdog.fragment.NullCartFragment;
import com.peldetia.ffdog.fragment.ShopCartFragment;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.CustomerAddress;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.Shopcart;
import com.peldetia.ffdog.sdk.TipsState;
import com.peldetia.ffdog.utils.ActivityContainer;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.pay.wx.Wxpay;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.testin.agent.TestinAgent;

import java.io.File;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, AMapLocationListener {

	private FindPageFragment findPageFragment;
	private HomePagerFragment homeFragment;
	private NullCartFragment nullCartFragment;
	private ShopCartFragment shopCartFragment;
	private MyPagerFragment mPagerFramgent;
	private GrabFragment mGrabFragment;
	private GrabGuideFragment mGrabGuideFragment;
	/**
	 * Static, so other classes can read it through getmCurrentFragment without a reference to this
	 * activity; it stays null until initHome runs.
	 */
	private static Fragment mCurrentFragment;
	/**
	 * Process-wide flags exposed through static accessors for other screens.
	 */
	private static boolean hasNoShip = false;
	private static boolean hasOrder;
	private static boolean isGoPay;

	private RadioButton home_btn, find_btn, shpCart_btn, my_btn, grab_btn;

	private LocationManagerProxy mLocationManagerProxy;

	private FragmentManager fragmentManager;
	private SharedPreferences sp;
	/**
	 * True during the two-second window after the first back press; mHandler clears it.
	 */
	private boolean isExit;
	
	private MyBroadcastReceiver mBroadcastReceiver;

	public static boolean isHasNoShip() {
		return hasNoShip;
	}

	public static void setHasNoShip(boolean hasNoShip) {
		MainActivity.hasNoShip = hasNoShip;
	}

	public static boolean isHasOrder() {
		return hasOrder;
	}

	public static void setHasOrder(boolean hasOrder) {
		MainActivity.hasOrder = hasOrder;
	}

	public static boolean isGoPay() {
		return isGoPay;
	}

	public static void setIsGoPay(boolean isGoPay) {
		MainActivity.isGoPay = isGoPay;
	}

	public static Fragment getmCurrentFragment() {
		return mCurrentFragment;
	}

	public static void setmCurrentFragment(Fragment mCurrentFragment) {
		MainActivity.mCurrentFragment = mCurrentFragment;
	}
	
	private Order order;
	
	public Order getOrder(){
		return this.order;
	}
	
	public void setOrder(Order o){
		this.order = o;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TestinAgent.init(this);  
		ActivityContainer.getInstance().addActivity(this);
		Wxpay.getInstance().setContext(MainActivity.this);
		initLocation();

		Context context = getApplicationContext();
		// On success the token is stored in Session and uploaded only if a customer is already
		// logged in; otherwise LoginActivity uploads it after login.
		XGPushManager.registerPush(context, new XGIOperateCallback() {

			@Override
			public void onSuccess(Object data, int flag) {
				Session.getInstance().setToken((String) data);
				registerPush();
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				System.out.println("put token onFailure" + msg);
			}

		});

		

		sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);

		initImageLoader();

		BctClient.getInstance().init(this);
		setContentView(R.layout.main_activity);
		initView();

		IntentFilter filter = new IntentFilter("com.peldetia.ffdog.payfinish");
		filter.addAction("com.peldetia.ffdog.orderhint");
		filter.addAction("com.ffdog.showgrab");
		filter.addAction("com.ffdog.goshopcart");
		filter.addAction("com.ffdog.tips");
		mBroadcastReceiver = new MyBroadcastReceiver();
		registerReceiver(mBroadcastReceiver, filter);

		// A silent login with stored credentials is tried only when Session has no customer yet.
		if (Session.getInstance().getCustomer() == null) {
			autoLogin();
		}
		
		try{
			// Closed in onLocationChanged on both success and failure, so the dialog lasts until
			// the first location callback.
			WizardAlertDialog.getInstance().showProgressDialog(R.string.location_start, this);	
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch creates its fragment on first use, switches to it and checks the
			// matching radio button itself, because a broadcast switch does not come from a tab
			// click.
			if(intent.getAction().equals("com.ffdog.showgrab")){
				
				if (mGrabFragment == null) {
					mGrabFragment = new GrabFragment();
				}
				switchFragment(mCurrentFragment, mGrabFragment);
				grab_btn.setChecked(true);

			}else if(intent.getAction().equals("com.peldetia.ffdog.orderhint")){
				
				if (mPagerFramgent == null) {
					mPagerFramgent = MyPagerFragment.getInstance();
				}
				switchFragment(mCurrentFragment, mPagerFramgent);
				my_btn.setChecked(true);

			}else if(intent.getAction().equals("com.ffdog.goshopcart")){
				
				if (shopCartFragment == null) {
					shopCartFragment = new ShopCartFragment();
				}
				switchFragment(mCurrentFragment, shopCartFragment);
				shpCart_btn.setChecked(true);
				
			}else if(intent.getAction().equals("com.ffdog.tips")){
				showTips();
			}
		}
		
	}

	private void initHome() {
		if (homeFragment == null) {
			homeFragment = HomePagerFragment.getInstance();
		}
		mCurrentFragment = homeFragment;
		fragmentManager = getFragmentManager();
		// Added rather than shown because it is the first fragment in main_ll; later switches only
		// hide it.
		fragmentManager.beginTransaction().add(R.id.main_ll, homeFragment, "home").commit();
	}

	private void initLocation() {

		mLocationManagerProxy = LocationManagerProxy.getInstance(this);

		// Asks for updates no more often than every 5*60*1000 = 300000 ms and 15 m of movement,
		// delivered to onLocationChanged(AMapLocation).
		mLocationManagerProxy.requestLocationData(
			"lbs", 5*60*1000, 15, this);

		mLocationManagerProxy.setGpsEnable(true);
	}

	private void getAddress() {
		CustomerAddress.getAddressSet(new BctClientCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				List<CustomerAddress> addresses = (List<CustomerAddress>) obj;
				// The first address becomes the session's current address; an empty list leaves
				// any earlier one in place.
				if(addresses.size() > 0){
					Session.getInstance().setcAddress(addresses.get(0));
				}
			}
			
			@Override
			public void onFailure(String msg) {
				System.out.println(msg);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initImageLoader() {

		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "imageloader/Cache");

		// LIFO ordering loads the most recently requested images first, three loader threads run
		// at NORM_PRIORITY - 2 = 3, and 50 * 1024 * 1024 gives 52428800 bytes of disk cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.memoryCacheExtraOptions(480, 800)
				// width, height
				.threadPoolSize(3)
				// 线程池内加载的数量
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().diskCacheSize(50 * 1024 * 1024).diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheFileCount(100)
				// 缓存的文件数量
				.diskCache(new UnlimitedDiscCache(cacheDir))
				// 自定义缓存路径
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) // connectTimeout
																																						// (5
																																						// s),
																																						// readTimeout
																																						// (30
																																						// s)超时时间
				.build();

		ImageLoader.getInstance().init(config);
	}

	private void autoLogin() {
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		// Reads the keys LoginActivity saves; if either is missing nothing happens and the user
		// stays logged out.
		String user = sp.getString("userName", null);
		String passWord = sp.getString("password", null);

		if (user != null && passWord != null) {
			Customer.login(user, passWord, new BctClientCallback() {

				@Override
				public void onStart() {

				}

				@Override
				public void onFinish() {

				}

				@Override
				public void onSuccess(Object obj) {
					// Same Session and BctClient setup as a manual login, plus the push token and
					// the cart, which the cart tab needs; a failed login is silent.
					Customer customer = (Customer) obj;
					Session.getInstance().setCustomer(customer);
					BctClient.getInstance().setUid(customer.getId());
					getAddress();
					registerPush();
					getCartDes();
					getTipsState();
				}

				@Override
				public void onFailure(String errMsg) {
				}

			});
		}
	}
	
	public void getCartDes(){
		Shopcart.getShopcart(new BctClientCallback() {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onFinish() {
				
			}

			@Override
			public void onSuccess(Object obj) {
				
				// The cart tab reads this to choose between ShopCartFragment and NullCartFragment.
				Session.getInstance().setShopcart((Shopcart) obj);
			}

			@Override
			public void onFailure(String msg) {
				System.out.println(msg);
			}
		});
	}
	
	private void registerPush(){
		// Skipped while logged out; the token stays in Session for LoginActivity to upload after
		// login.
		if (Session.getInstance().getCustomer() != null) {
			Customer.updateToken(Session.getInstance().getToken(), new BctClientCallback() {

				@Override
				public void onSuccess(Object obj) {
					System.out.println("put token onSuccess");
				}

				@Override
				public void onFailure(String msg) {
					System.out.println("put token onFailure");
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A one-shot request held in Session: open the cart tab, then clear the flag so later
		// resumes don't switch again.
		if(Session.getInstance().isRefreshShopcart()){

			if (shopCartFragment == null) {
				shopCartFragment = new ShopCartFragment();
			}
			switchFragment(mCurrentFragment, shopCartFragment);
			shpCart_btn.setChecked(true);
			Session.getInstance().setIsRefreshShopcart(false);
		}
		
		// Refreshes the badge state on every return to this screen while logged in.
		if(Session.getInstance().getCustomer() != null){
			getTipsState();
		}
		
		
	}

	private void initView() {
		home_btn = (RadioButton) findViewById(R.id.home);
		find_btn = (RadioButton) findViewById(R.id.find);
		shpCart_btn = (RadioButton) findViewById(R.id.shopping_cart);
		my_btn = (RadioButton) findViewById(R.id.my);
		grab_btn = (RadioButton) findViewById(R.id.grab);
		grab_btn.setOnClickListener(this);

		// Home starts checked to match the home fragment that initHome adds later.
		home_btn.setChecked(true);
		home_btn.setOnClickListener(this);
		find_btn.setOnClickListener(this);
		shpCart_btn.setOnClickListener(this);
		my_btn.setOnClickListener(this);
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Stored even when null or failed, so Session always holds the value from the latest
		// callback.
		Session.getInstance().setaMapLocation(aLocation);
		
		// Error code 0 means the fix succeeded; only then are the coordinates handed to BctClient
		// and, when logged in, sent to the server.
		if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
			
			BctClient.getInstance().setLatitude(aLocation.getLatitude());
			BctClient.getInstance().setLongitude(aLocation.getLongitude());
			updateCoordinate(aLocation.getLatitude(), aLocation.getLongitude());
			try{
				WizardAlertDialog.getInstance().closeProgressDialog();	
			}catch(Exception e){
				e.printStackTrace();
			}
			
			Log.i("Location:", "-----------------------定位成功--------------------------");
			Log.i("Location:", String.valueOf(aLocation.getAddress()));
		} else {
			try{
				Toast.makeText(this, "定位失败", Toast.LENGTH_LONG).show();
				Log.e("Location:", "-----------------------定位失败--------------------------");	
				WizardAlertDialog.getInstance().closeProgressDialog();	
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		// Runs on the first callback whether or not the fix succeeded, so the home page appears
		// once location has answered; later callbacks skip it.
		if (homeFragment == null) {
			initHome();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops updates and releases the proxy so that no location callback reaches this destroyed
		// activity.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
			mLocationManagerProxy = null;
		}
		if(mBroadcastReceiver!=null){
			unregisterReceiver(mBroadcastReceiver);
		}
		
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	private void updateCoordinate(double latitude, double longitude) {
		if (Session.getInstance().getCustomer() != null) {
			Customer.updateCoordinate(latitude, longitude, new BctClientCallback() {

				@Override
				public void onSuccess(Object obj) {
					System.out.println("经纬度提交成功");
				}

				@Override
				public void onFailure(String errMsg) {
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home:
			if (homeFragment == null) {
				homeFragment = HomePagerFragment.getInstance();
			}
			switchFragment(mCurrentFragment, homeFragment);

			break;
		case R.id.find:
			if (findPageFragment == null) {
				findPageFragment = FindPageFragment.getInstance();
			}
			switchFragment(mCurrentFragment, findPageFragment);

			break;
		case R.id.grab:
			if(Session.getInstance().getCustomer() == null){
				CommonUtils.loginDilog(MainActivity.this);
			}else{
				// A bound supplier count of 0 or more opens GrabFragment; anything lower shows
				// GrabGuideFragment.
				if(Session.getInstance().getCustomer().getBoundSupplierNum() > -1){
					if (mGrabFragment == null) {
						mGrabFragment = new GrabFragment();
					}
					switchFragment(mCurrentFragment, mGrabFragment);
					
				}else{
					if (mGrabGuideFragment == null) {
						mGrabGuideFragment = new GrabGuideFragment();
					}
					switchFragment(mCurrentFragment, mGrabGuideFragment);
				}
			}

			break;
		case R.id.shopping_cart:
			// A missing cart or a count of 0 shows the empty-cart page instead.
			if(Session.getInstance().getShopcart() != null && Session.getInstance().getShopcart().getCount() > 0){
				if (shopCartFragment == null) {
					shopCartFragment = new ShopCartFragment();
				}
				switchFragment(mCurrentFragment, shopCartFragment);

				
			}else{
				if (nullCartFragment == null) {
					nullCartFragment = NullCartFragment.getInstance();
				}
				switchFragment(mCurrentFragment, nullCartFragment);
				
			}
			break;
		case R.id.my:
			if (Session.getInstance().getCustomer() == null) {
				CommonUtils.loginDilog(MainActivity.this);
				// The radio group has already checked "my"; this moves the check back to the tab
				// of the fragment still shown.
				radioStatusListener();
			} else {
				if (mPagerFramgent == null) {
					mPagerFramgent = MyPagerFragment.getInstance();
				}
				switchFragment(mCurrentFragment, mPagerFramgent);
			}

			break;
		default:
			break;
		}
	}

	
	private void getTipsState(){
		TipsState.getOrderStatistics(new BctClientCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				TipsState tipsState = (TipsState) obj;
				Session.getInstance().setTipsState(tipsState);
				Intent intent = new Intent();
				// Other listeners get "com.ffdog.updateTips", while this activity calls showTips
				// directly because its receiver does not handle that action.
				intent.setAction("com.ffdog.updateTips");
				sendBroadcast(intent);
				showTips();
			}
			
			@Override
			public void onFailure(String msg) {
				Log.e("tipsState interface", msg);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GRAB_CODE) { // requestCode=1返回
			radioStatusListener();
		}
	}

	private int GRAB_CODE = 1;

	public void radioStatusListener() {
		// Cached fragments are compared by identity; MySendPagerFragment and the grab fragments
		// are matched by type so instances created elsewhere still map to a tab.
		if (mCurrentFragment == findPageFragment) {
			find_btn.setChecked(true);
		} else if (mCurrentFragment == homeFragment) {
			home_btn.setChecked(true);
		} else if (mCurrentFragment == nullCartFragment || mCurrentFragment == shopCartFragment) {
			shpCart_btn.setChecked(true);
		} else if (mCurrentFragment == mPagerFramgent || mCurrentFragment instanceof MySendPagerFragment) {
			my_btn.setChecked(true);
		} else if (mCurrentFragment instanceof GrabFragment || mCurrentFragment instanceof GrabGuideFragment) {
			grab_btn.setChecked(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// From MySendPagerFragment, back returns to the my page instead of starting the exit
		// sequence.
		if (KeyEvent.KEYCODE_BACK == keyCode && mCurrentFragment == MySendPagerFragment.getInstance()) {
			switchFragment(mCurrentFragment, mPagerFramgent);
			return true;
		}

		// 捕获返回键，再按一次退出
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			exit();
			// super.onKeyDown is skipped, so the default back handling does not run and leaving
			// happens only through exit().
			return false;

		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showTips(){
		// Expects Session to already hold a TipsState; both callers run only after one has been
		// stored.
		if(Session.getInstance().getTipsState().isMyTips()){
			findViewById(R.id.iconOverlays).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.iconOverlays).setVisibility(View.GONE);
		}
	}

	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// First press: message 0 arrives after 2000 ms and clears isExit; a second press
			// before then calls System.exit(0) and ends the process.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			
			System.exit(0);
			
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message resets the flag; only exit() sends one.
			isExit = false;
		}
	};

	private void showLocationTips() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("定位失败");
		builder.setNegativeButton("重新定位", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Fragment 跳转
	 * 
	 * @param from 当前显示的 Fragment
	 * @param to 要显示的 Fragment
	 */
	public void switchFragment(Fragment from, Fragment to) {
		// 检查参数
		if (from == null || to == null || from == to) {
			// Also covers the time before initHome, when mCurrentFragment is null and tab clicks
			// have no effect.
			return;
		}

		if (fragmentManager == null) {
			fragmentManager = getFragmentManager();
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Fragments are added once and afterwards only hidden or shown, so each keeps its views
		// between tabs; commitAllowingStateLoss lets switches driven by broadcasts or onResume
		// commit even after state was saved.
		if (!to.isAdded()) {
			transaction.hide(from).add(R.id.main_ll, to).commitAllowingStateLoss();
		} else {
			transaction.hide(from).show(to).commitAllowingStateLoss();
		}
		// Set at once, before the transaction has run, so radioStatusListener and onKeyDown
		// already see the new target.
		mCurrentFragment = to;
	}

}
