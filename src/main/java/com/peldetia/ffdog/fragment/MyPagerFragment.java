/*
 * Shows the buyer's personal page: five order-status counters with tip markers, the profile name
 * and avatar, and entries that open other screens. Counts and profile are fetched through
 * asynchronous callbacks when the view is created, on resume and whenever the fragment is
 * unhidden. Tip markers are read from the session's TipsState when the view is created and again
 * on each "com.ffdog.updateTips" broadcast; showTips needs the views assigned in onCreateView. The
 * page marks itself as MainActivity's current fragment and can hand over to the shared
 * MySendPagerFragment by hiding itself in the main_ll container.
 */
package com.peldetia.ffdog.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.AllOrderAcrivity;
import com.peldetia.ffdog.FeedbackActivity;
import com.peldetia.ffdog.MainActivity;
import com.peldetia.ffdog.MyBrotherActivity;
import com.peldetia.ffdog.MyFavoriteActivity;
import com.peldetia.ffdog.MyRedPacketActivity;
import com.peldetia.ffdog.OrderClassifyActivity;
import com.peldetia.ffdog.PersonalCenterActivity;
import com.peldetia.ffdog.R;
import com.peldetia.ffdog.RegisterSender;
import com.peldetia.ffdog.SystemInfoActivity;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.OrderCount;
import com.peldetia.ffdog.sdk.TipsState;
import com.peldetia.ffdog.view.ClassifyView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyPagerFragment extends Fragment implements View.OnClickListener {
	/**
	 * Preferences file "userInfo"; it is assigned in onCreateView and read in onClick for the
	 * "isRegister" flag, so clicks rely on the view having been created.
	 */
	private SharedPreferences sp;
	private ImageView head_iv;
	private TextView name_tv;
	private ClassifyView noPay;
	private ClassifyView noShip;
	private ClassifyView noReceive;
	private ClassifyView finish;
	private ClassifyView noComment;
	private View guide_bottom;
	/**
	 * Number dialled by the customer_service entry as a "tel:" URI.
	 */
	private static final String SERVICE_PHONE = "4000000000";
	/**
	 * Shared instance created at class load; MySendPagerFragment's back button switches to
	 * whatever getInstance returns, so replacing it with setInstance changes that target.
	 */
	private static MyPagerFragment instance = new MyPagerFragment();
    public static void setInstance(MyPagerFragment instance) {
		MyPagerFragment.instance = instance;
	}

	public static MyPagerFragment getInstance() {
        return instance;
    }
	private MyBroadcastReceiver mBroadcastReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receiver is registered with the host activity so tip markers refresh while this
		// fragment exists; onDestroy unregisters the same object.
		super.onCreate(savedInstanceState);
		mBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.ffdog.updateTips");
        getActivity().registerReceiver(mBroadcastReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a receiver created in onCreate is unregistered.
		if (mBroadcastReceiver != null) {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.my_pager, container, false);
        // Looked up in the activity's layout, not in the inflated page, so it is null if the
        // activity has no such view.
        guide_bottom = getActivity().findViewById(R.id.guide_bottom);
        head_iv = (ImageView) view.findViewById(R.id.head_iv);
        name_tv = (TextView) view.findViewById(R.id.name_tv);
        noPay = (ClassifyView)view.findViewById(R.id.no_pay);
        noShip = (ClassifyView)view.findViewById(R.id.no_ship);
        noReceive = (ClassifyView)view.findViewById(R.id.no_receive);
        finish= (ClassifyView)view.findViewById(R.id.finish);
        noComment= (ClassifyView)view.findViewById(R.id.no_comment);
        
        RelativeLayout userinfo_rl = (RelativeLayout)view.findViewById(R.id.userinfo_rl);
        userinfo_rl.setOnClickListener(this);
        noPay.setOnClickListener(this);
        finish.setOnClickListener(this);
        noShip.setOnClickListener(this);
        noReceive.setOnClickListener(this);
        noComment.setOnClickListener(this);
        view.findViewById(R.id.my_red).setOnClickListener(this);//我的红包
        view.findViewById(R.id.sys_info).setOnClickListener(this);//系统信息
        
        view.findViewById(R.id.allindent).setOnClickListener(this);//我的订单
        view.findViewById(R.id.my_sender).setOnClickListener(this);//成为送货人
        view.findViewById(R.id.my_brother).setOnClickListener(this);//我的帮兄
        view.findViewById(R.id.my_favorite).setOnClickListener(this);//收藏
        view.findViewById(R.id.feedback).setOnClickListener(this);//意见反馈
        view.findViewById(R.id.customer_service).setOnClickListener(this);//联系客服
        // Counts are requested here as well as in onResume, so a fresh view gets numbers as soon
        // as the first callback succeeds.
        getOrderCount();

        // switchToSendPage uses MainActivity's current fragment as the one to hide, so the page
        // must record itself before the send page can be opened.
        MainActivity.setmCurrentFragment(MyPagerFragment.this);
        //订单提醒
        showTips();
        return view;
    }
	/**
	 * Each TipsState flag is copied straight to its counter: for example, isNoShipTips() true
	 * shows the marker on noShip and false clears it, so stale markers are removed on every call.
	 */
	private void showTips() {
		TipsState state = Session.getInstance().getTipsState();
		if(state.isNoPayTips()){
			noPay.setTips(true);
		}else{
			noPay.setTips(false);
		}
		if(state.isNoShipTips()){
			noShip.setTips(true);
		}else{
			noShip.setTips(false);
		}
		if(state.isNOReceiveTips()){
			noReceive.setTips(true);
		}else{
			noReceive.setTips(false);
		}
		if(state.isFinishTips()){
			finish.setTips(true);
		}else{
			finish.setTips(false);
		}
		if(state.isNoCommentTips()){
			noComment.setTips(true);
		}else{
			noComment.setTips(false);
		}
	}

	@Override
    public void onResume() {
		super.onResume();
        // Refreshing here lets changes made in screens opened from this page, such as the profile
        // screen, appear on return.
        getOrderCount();
        updateMyInfo();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Switching via hide/show does not call onResume, so the same refresh runs here when the
        // page becomes visible again, and the page reclaims the current-fragment slot.
        if(!hidden){
            getOrderCount();
        	updateMyInfo();
            MainActivity.setmCurrentFragment(MyPagerFragment.this);
        }
    }
    private void updateMyInfo() {
    	// On success the result is cast to Customer; the medium thumbnail URL is loaded into
    	// head_iv asynchronously by ImageLoader. Failures only reach the base callback and the old
    	// name and avatar stay.
    	Customer.getCustomerInfo(new BctClientCallback() {
			@Override
			public void onSuccess(Object obj) {
				Customer customer = (Customer) obj;
				name_tv.setText(customer.getName());
				ImageLoader.getInstance().displayImage(customer.getThumbnail().getMedium(),head_iv);
			}
			@Override
			public void onFailure(String message) {
				super.onFailure(message);
			}
		});
	}
    /**
     * On success the five counters take the matching OrderCount fields; onStart and onFinish do
     * nothing, so no progress indicator is shown.
     */
    private void getOrderCount() {
        OrderCount.getOrderCount(new BctClientCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(Object obj) {
                OrderCount count = (OrderCount) obj;
                noPay.setText(count.getNo_pay());
                noShip.setText(count.getNo_ship());
                noReceive.setText(count.getNo_recive());
                noComment.setText(count.getNo_comment());
                finish.setText(count.getFinish());
                // The activity's order flag is cleared only after the counts were loaded.
                MainActivity.setHasOrder(false);
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
            }
        });
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from RegisterSender and 1 from PersonalCenterActivity; a null
        // result intent, as when the screen is left without setting one, is ignored.
        if (requestCode == 0 && data != null) {
            // 跳转至送货人界面
            boolean gosendPage = data.getBooleanExtra("goSendPage", false);
            if (gosendPage) {
                switchToSendPage();
            }
        }else if (requestCode == 1 && data != null) {
            String name = data.getStringExtra("name");
            // The avatar is replaced only when a "head" bitmap was returned, while the name is
            // always set from the "name" extra.
            Bitmap head = (Bitmap)data.getParcelableExtra("head"); 
            if(head != null){
            	head_iv.setImageBitmap(head);
            }
            name_tv.setText(name);
        }
    }

    private void switchToSendPage() {
        // The send page is the shared instance, so repeated switches show the same fragment
        // instead of adding new ones.
        MySendPagerFragment mSendPager = MySendPagerFragment.getInstance();
        switchFragment(MainActivity.getmCurrentFragment(), mSendPager);
    }
    @Override
    public void onClick(View v) {
        // The order-status entries open OrderClassifyActivity with a display title and a status
        // key; the other entries open their own screens.
        switch (v.getId()) {
            case R.id.userinfo_rl://个人信息
                System.out.println("个人信息");
                Intent intent = new Intent(getActivity(),PersonalCenterActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.no_pay://订单列表
                System.out.println("待付款");
                mStartActiviy("待付款","unpayed");
                break;
            case R.id.no_ship:
                System.out.println("待发货");
                // Opening the unshipped list clears MainActivity's no-ship flag before the screen
                // starts.
                MainActivity.setHasNoShip(false);
                mStartActiviy("待发货", "unship");
                break;
            case R.id.no_receive:
                System.out.println("待收货");
                mStartActiviy("待收货", "unreceive");
                break;
            case R.id.finish:
                System.out.println("已完成");
                mStartActiviy("已完成", "finish");
                break;
            case R.id.no_comment:
                System.out.println("待评论");
                mStartActiviy("待评论", "uncomment");
                break;
            case R.id.allindent:
                System.out.println("全部订单");
                startActivity(new Intent(getActivity(), AllOrderAcrivity.class));
                break;
            case R.id.my_sender:

                System.out.println("我的帮派");
                // Users not yet marked as registered go to RegisterSender with request code 0,
                // whose result may switch to the send page later in onActivityResult; registered
                // users switch at once.
                boolean isRegister = sp.getBoolean("isRegister", false);
                if(!isRegister){
                	Intent i = new Intent(getActivity(), RegisterSender.class);
                    startActivityForResult(i, 0);
                }else{
                	switchToSendPage();
                }
                break;
            case R.id.my_brother:
                System.out.println("我的帮兄");
                startActivity(new Intent(getActivity(), MyBrotherActivity.class));
                break;
            case R.id.my_red:
                System.out.println("我的红包");
                startActivity(new Intent(getActivity(), MyRedPacketActivity.class));
                break;
            case R.id.my_favorite:
                System.out.println("我的收藏");
                startActivity(new Intent(getActivity(), MyFavoriteActivity.class));
                break;
            case R.id.feedback:
                System.out.println("意见反馈");
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            case R.id.customer_service:
                 System.out.println("联系客服");
                 // ACTION_CALL places the call without showing the dialer first; the platform
                 // requires the CALL_PHONE permission for this action.
                 Intent phoneIt = new Intent("android.intent.action.CALL",Uri.parse("tel:"+SERVICE_PHONE));
                 startActivity(phoneIt);
                break;
            case R.id.sys_info:
            	System.out.println("系统信息");
            	startActivity(new Intent(getActivity(), SystemInfoActivity.class));
            	break;

            default:
                break;
        }
    }

    /**
     * Checks the server's is_sender value before running the same registration check as the
     * my_sender entry. A progress dialog is shown from onStart until onFinish; values other than 0
     * and 1 do nothing, and failures are silent.
     */
    private void openMyHelp() {
    	Customer.getCustomerInfo(new BctClientCallback() {
                    @Override
                    public void onStart() {
                    	WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, getActivity());
                    }

                    @Override
                    public void onFinish() {
                    	WizardAlertDialog.getInstance().closeProgressDialog();
                    }

                    @Override
                    public void onSuccess(Object obj) {
                    	Customer c = (Customer)obj;
                    	int is_sender = c.getIs_sender();
                    	if(is_sender == 1){
                    		boolean isRegister = sp.getBoolean("isRegister", false);
                            if(!isRegister){
                            	Intent i = new Intent(getActivity(), RegisterSender.class);
                                startActivityForResult(i, 0);
                            }else{
                            	switchToSendPage();
                            }
                    	}else if(is_sender == 0){
                    		Toast.makeText(getActivity(), "对不起您还不是送货人", Toast.LENGTH_SHORT).show();
                    	}
                    }
                    @Override
                    public void onFailure(String message) {
                    }
                }); 
    }


    /**
     * The extras are read back under the keys "title" and "stutas"; the status key selects which
     * orders the list shows.
     */
    private void mStartActiviy(String title,String stutas){
        Intent intent=new Intent(getActivity(),OrderClassifyActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("stutas", stutas);
        startActivity(intent);
    }
    /**
     * Hides from and shows to in main_ll: to is added the first time and only shown afterwards, so
     * it keeps its state between switches. Nothing happens if either argument is null.
     */
    public void switchFragment(Fragment from, Fragment to) {
        if (from != null && to != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (!to.isAdded()) {
                transaction.hide(from).add(R.id.main_ll, to).commit();
            } else {
                transaction.hide(from).show(to).commit();
            }
            // The new fragment is recorded so later switches and back handling hide the right one.
            MainActivity.setmCurrentFragment(to);
        }
    }
    /**
     * Only the tips action is acted on; it reapplies all five markers from the session state.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 if(intent.getAction().equals("com.ffdog.updateTips")){
				 showTips();
			 }
		}
	}
	
}
