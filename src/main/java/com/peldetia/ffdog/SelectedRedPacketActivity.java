/*
 * Loads the user's red packets, sorts them by status into overdue, unused and used lists, and
 * shows one list at a time in a ListView chosen by three tab buttons. packetType records which
 * list the adapter holds: tabOnClicked changes it, and onItemClick checks it. Only an unused
 * packet can be picked, and only when its money is below the order amount passed in the "packet"
 * float extra. The picked packet is stored in Session, and the screen finishes with result 0.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.Utils;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.RedPacket;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.ffdog.view.MyTabButton;
import com.peldetia.ffdog.view.RedPacketView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedRedPacketActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private MyTabButton overdueTab;
	private MyTabButton unusedTab;
	private MyTabButton usedTab;
	private ListView packetLv;
	private MyAdapter mAdapter;
	
	/**
	 * Holds the overdue, unused and used tabs in that order, so updateTabState can select the
	 * clicked tab and clear the others.
	 */
	private List<MyTabButton> tabList = new ArrayList<MyTabButton>();
	
	/**
	 * Red packet statuses, and the tab codes for packetType; IN_USE_PACKET has no tab or list here.
	 */
	private final int OVERDUE_PACKET = 0, UNUSED_PACKET = 1, IN_USE_PACKET = 2,USED_PACKET = 3;

	/**
	 * These lists start empty, so a tab clicked before the fetch replies shows an empty list.
	 */
	private List<RedPacket> unusedList = new ArrayList<RedPacket>();
	private List<RedPacket> usedList = new ArrayList<RedPacket>();
	private List<RedPacket> overdueList = new ArrayList<RedPacket>();
	/**
	 * Code of the list the adapter is showing, one of OVERDUE_PACKET, UNUSED_PACKET or
	 * USED_PACKET.
	 */
	private int packetType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_red_packet);
		this.getActionBar().setTitle("我的红包");
		
		overdueTab = (MyTabButton) this.findViewById(R.id.overdueTab);
		unusedTab = (MyTabButton) this.findViewById(R.id.unusedTab);
		usedTab = (MyTabButton) this.findViewById(R.id.usedTab);

		unusedTab.setSelected(true);
		// the unused list is shown first
		packetType = UNUSED_PACKET;
		tabList.add(overdueTab);
		tabList.add(unusedTab);
		tabList.add(usedTab);
		
		packetLv = (ListView) this.findViewById(R.id.red_packet_lv);
		mAdapter = new MyAdapter();
		packetLv.setAdapter(mAdapter);
		packetLv.setOnItemClickListener(this);
		
		// The fetch starts last, so mAdapter already exists when onSuccess calls setData.
		getMyPacket();
	}
	
	private void getMyPacket(){
		
		RedPacket.getMyPacket(new BctClientCallback() {
			
			@Override
			public void onStart(){
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, SelectedRedPacketActivity.this);
			}
			
			@Override
			public void onFinish(){
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onFailure(String msg) {
				
				Log.i("MyRedPacketActivity", "我的红包失败" + msg);
				Toast.makeText(SelectedRedPacketActivity.this, msg, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(Object obj) {
				Log.i("MyRedPacketActivity", "我的红包获取成功");
				
				JSONArray jsonArray = (JSONArray) obj;

				// New lists replace the old ones, so a second fetch does not add entries twice;
				// the adapter keeps its old reference until setData.
				unusedList = new ArrayList<RedPacket>();
				usedList = new ArrayList<RedPacket>();
				overdueList = new ArrayList<RedPacket>();

				for (int i = 0; i < jsonArray.length(); i++) {

					try {
						// A JSONException here skips only this element; the loop goes on with the
						// rest.
						RedPacket packet = new RedPacket((JSONObject) jsonArray.get(i));
						// Any other status is dropped and shown under no tab. Used and overdue
						// share one icon.
						if(packet.status == UNUSED_PACKET){
							packet.icon = R.drawable.red_packet_unused;
							unusedList.add(packet);
						}else if(packet.status == USED_PACKET){
							packet.icon = R.drawable.red_packet_overdue;
							usedList.add(packet);
						}else if(packet.status == OVERDUE_PACKET){
							packet.icon = R.drawable.red_packet_overdue;
							overdueList.add(packet);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The unused list is shown after every load, whatever tab was picked meanwhile.
				mAdapter.setData(unusedList);

			}
		});
	}
	
	public void tabOnClicked(View v) {

		// Highlighting runs on every click, but the data is reset only when the tab changes:
		// clicking the used tab twice calls setData once.
		updateTabState(v);
		switch (v.getId()) {
		case R.id.unusedTab:
			if (packetType != UNUSED_PACKET ) {
				packetType = UNUSED_PACKET;
				mAdapter.setData(unusedList);
			}
			break;
		case R.id.usedTab:
			if (packetType != USED_PACKET ) {
				packetType = USED_PACKET;
				mAdapter.setData(usedList);
			}
			break;

		case R.id.overdueTab:
			if (packetType != OVERDUE_PACKET ) {
				packetType = OVERDUE_PACKET;
				mAdapter.setData(overdueList);
			}
			break;

		default:
			break;
		}

	}
	
	/**
	 * Compares view ids, so a view whose id matches no tab leaves every tab deselected.
	 */
	private void updateTabState(View v) {
		int id = v.getId();
		for (MyTabButton btn : tabList) {
			if (btn.getId() == id) {
				btn.setSelected(true);
			} else {
				btn.setSelected(false);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Only an unused packet can be chosen.
		if (packetType != UNUSED_PACKET) {
			return;
		}
		// Because packetType is UNUSED_PACKET, position indexes the unused list.
		RedPacket r =  mAdapter.getItem(position);
		// Reads the order amount from the "packet" extra; when it is absent the default 0 rejects
		// any packet with money of 0 or more.
		float orderAmount = this.getIntent().getFloatExtra("packet", 0);
		// Strictly greater: an order of 50.0 rejects a 50 packet and 50.5 accepts it.
		if(orderAmount > r.money){
			Session.getInstance().setRedPacket(r);
			this.setResult(0);
			this.finish();
		}else{
			Toast.makeText(getApplicationContext(), "订单金额不能小于红包金额", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Displays whichever list reference setData last gave it, without copying it.
	 */
	private class MyAdapter extends BaseAdapter {
		
		private List<RedPacket> data = new ArrayList<RedPacket>();
		
		public void setData(List<RedPacket> newData){
			data = newData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public RedPacket getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Inflates only when there is no recycled row; a reused row gets all four fields
				// overwritten below, so nothing stale shows.
				convertView = View.inflate(SelectedRedPacketActivity.this, R.layout.list_item_red_packet, null);
			}

			RedPacketView rebPacketView = (RedPacketView) convertView.findViewById(R.id.red_packet_view);
			RedPacket packet = data.get(position);
			rebPacketView.setIcon(packet.icon);
			rebPacketView.setMoney(CommonUtils.formatCurrency(packet.money));
			// The times are in seconds; multiplying by 1000L gives milliseconds in long
			// arithmetic, so a value like 1,500,000,000 does not overflow an int.
			rebPacketView.setTime(formatDate(new Date(packet.startTime*1000L), new Date(packet.endTime*1000L)));
			rebPacketView.setState(packet.stateName);
			
			return convertView;
		
		}
		
	}

	/**
	 * Joins the two dates with "-" into a range such as start-end, each formatted by
	 * formatDateShortDot.
	 */
	private String formatDate(Date start, Date end) {

		StringBuffer sb = new StringBuffer();
		sb.append(Utils.formatDateShortDot(start));
		sb.append("-");
		sb.append(Utils.formatDateShortDot(end));
		return sb.toString();
	}
}
