/*
 * Shows the sender's page: counters for unshipped, finished and grabbable orders, a refund-order
 * marker, the profile name and avatar, and entries that open sender screens. MyPagerFragment
 * reaches it through the shared instance, and the back button switches back to MyPagerFragment's
 * shared instance. Counts are refetched on resume and when unhidden, while tip markers come from
 * the session's TipsState when the view is created and on each "com.ffdog.updateTips" broadcast.
 * Every switch goes through switchFragment, which hides the current fragment in main_ll and
 * records the new one in MainActivity.
 */
package com.peldetia.ffdog.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.ffdog.CurrentMoneyActivity;
import com.peldetia.ffdog.FetchMoneyActivity;
import com.peldetia.ffdog.MainActivity;
import com.peldetia.ffdog.MyEmployerActivity;
import com.peldetia.ffdog.MySendActivity;
import com.peldetia.ffdog.R;
import com.peldetia.ffdog.RefundOrder;
import com.peldetia.ffdog.SendMoney;
import com.peldetia.ffdog.SenderOrderStatistics;
import com.peldetia.ffdog.ShipSendsOrder;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.OrderCount;
import com.peldetia.ffdog.sdk.TipsState;
import com.peldetia.ffdog.view.ClassifyView;
import com.peldetia.ffdog.view.SelectedBar1;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MySendPagerFragment extends Fragment implements View.OnClickListener {
	private ClassifyView  noShip;
	private ClassifyView  finish;
	private ClassifyView grab;
	/**
	 * Its tips_iv is shown or hidden directly by showTips rather than through setTips.
	 */
	private SelectedBar1 refundOrder;
	
	private View guide_bottom;
	private MyBroadcastReceiver mBroadcastReceiver;

	/**
	 * Shared instance returned to MyPagerFragment, so switching back and forth reuses one
	 * fragment.
	 */
	private static MySendPagerFragment instance = new MySendPagerFragment();

	public MySendPagerFragment() {
	}

	public static MySendPagerFragment getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.ffdog.updateTips");
        // The receiver is registered with the host activity and unregistered in onDestroy.
        getActivity().registerReceiver(mBroadcastReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null) {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Looked up in the activity's layout, not in this page's view.
		guide_bottom = getActivity().findViewById(R.id.guide_bottom);
		View view = inflater.inflate(R.layout.my_pager2_new, container, false);
		refundOrder=(SelectedBar1)view.findViewById(R.id.refundOrder);
		noShip = (ClassifyView)view.findViewById(R.id.sender_no_ship);
		finish= (ClassifyView)view.findViewById(R.id.sender_finish);
		grab = (ClassifyView)view.findViewById(R.id.sender_grab);
		// Kept as final locals because the profile callback writes to them; the profile is loaded
		// once per view creation, not on resume.
		final TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
		final ImageView head_iv = (ImageView) view.findViewById(R.id.head_iv);
		view.findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only acts when this page is MainActivity's current fragment, so the tap does
				// nothing if another fragment holds that slot.
				if (MainActivity.getmCurrentFragment() == MySendPagerFragment.getInstance()) {
					// 从送货人界面回到我的界面
					switchFragment(MainActivity.getmCurrentFragment(), MyPagerFragment.getInstance());
				}
				
			}
		});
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
		
		noShip.setOnClickListener(this);
		finish.setOnClickListener(this);
		grab.setOnClickListener(this);
		view.findViewById(R.id.balanceBar).setOnClickListener(this);
		view.findViewById(R.id.statisticsBar).setOnClickListener(this);
		view.findViewById(R.id.drawingsBar).setOnClickListener(this);
		view.findViewById(R.id.shipFree).setOnClickListener(this);
		view.findViewById(R.id.shipShop).setOnClickListener(this);
		view.findViewById(R.id.myEmployer).setOnClickListener(this);
		refundOrder.setOnClickListener(this);
		// Recording the page here makes the back button's check pass right after the view is
		// created.
		MainActivity.setmCurrentFragment(this);
		 //订单提醒
        showTips();
		return view;
	}

    @Override
	public void onResume() {
		super.onResume();
        getOrderCount();
	}
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden){
            getOrderCount();
            MainActivity.setmCurrentFragment(this);
        }
    } 
    /**
     * The three flags map directly to markers; the refund marker is hidden only when sender_refund
     * is 0, so any other value, for example 3, shows it.
     */
    private void showTips() {
		TipsState state = Session.getInstance().getTipsState();
		if(state.isSenderNoShipTips()){
			noShip.setTips(true);
		}else{
			noShip.setTips(false);
		}
		if(state.isSenderFinishTips()){
			finish.setTips(true);
		}else{
			finish.setTips(false);
		}
		if(state.isGrabTips()){
			grab.setTips(true);
		}else{
			grab.setTips(false);
		}
		if(state.sender_refund==0){
			refundOrder.tips_iv.setVisibility(View.GONE);
		}else{
			refundOrder.tips_iv.setVisibility(View.VISIBLE);
		}
	}


    /**
     * On success only the sender fields of OrderCount are shown: sender_no_ship, sender_finish and
     * grabs.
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
                OrderCount count = (OrderCount)obj;
                noShip.setText(count.getSender_no_ship());
                finish.setText(count.getSender_finish());
                grab.setText(count.getGrabs());
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
            }
        });
    }


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.sender_grab:   //抢单 
			 System.out.println("抢单列表"); 
			 // A new GrabFragment is created on every tap, so switchFragment always takes its add
			 // branch for it.
			 switchFragment(this,new GrabFragment());
			 // The host is cast to MainActivity, which throws ClassCastException in any other
			 // activity.
			 MainActivity activity=(MainActivity)getActivity();
			 activity.radioStatusListener();
			 break;
		case R.id.sender_no_ship:  //未发货
			 System.out.println("未发货");
			 // ShipSendsOrder reads "status": 0 lists unshipped orders and 1 lists finished ones.
			 getActivity().startActivity(  new Intent(getActivity(),ShipSendsOrder.class).putExtra("status", 0) );
			 break;
		case R.id.sender_finish:    //已完成
			  System.out.println("已完成");
			  getActivity().startActivity(  new Intent(getActivity(),ShipSendsOrder.class).putExtra("status", 1) );
			  break;
		case R.id.balanceBar: //当前余额
			 System.out.println("当前余额");
			 getActivity().startActivity(new Intent(getActivity(),CurrentMoneyActivity.class));
			 break;
		case R.id.statisticsBar:   //订单统计
			 System.out.println("订单统计");
			 startActivity(new Intent(getActivity(), SenderOrderStatistics.class));
			 break;
		case R.id.drawingsBar:  //现金提取
			 System.out.println("现金提取");
			 startActivity(new Intent(getActivity(), FetchMoneyActivity.class));
			 break;
		case R.id.shipFree:  //物流费用
			 System.out.println("物流费用");
			 getActivity().startActivity(new Intent(getActivity(),SendMoney.class));
			 break;
		case R.id.shipShop:  //配送店铺
			System.out.println("配送店铺");
			getActivity().startActivity(new Intent(getActivity(),MySendActivity.class));
			break;
		case R.id.myEmployer:  //我的帮主
			System.out.println("我的帮主");
			startActivity(new Intent(getActivity(),MyEmployerActivity.class));
			break;
		case R.id.refundOrder:  //退款订单
			System.out.println("退款订单");
			startActivity(new Intent(getActivity(),RefundOrder.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when either fragment is null or both are the same; otherwise hides from, adds
	 * to on first use or just shows it, and records it as current.
	 */
	public void switchFragment(Fragment from, Fragment to) {
		if (from != null && to != null && from != to) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if (!to.isAdded()) {
				transaction.hide(from).add(R.id.main_ll, to).commit();
			} else {
				transaction.hide(from).show(to).commit();
			}
			MainActivity.setmCurrentFragment(to);
		}
	}
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 if(intent.getAction().equals("com.ffdog.updateTips")){
				 showTips();
			 }
		}
	}
}
