/*
 * Shows the user's red packets under three tabs (unused, used, overdue), fetched once in onCreate.
 * getMyPacket parses the server's JSON array into RedPacket objects. It files each one into one of
 * three lists by its status code, gives it an icon and then shows the unused list. tabOnClicked
 * takes the tapped tab view, highlights it and points the adapter at that tab's list. packetType
 * records which list is showing, so tapping the current tab again does not reset the data. Each
 * row shows an icon, the formatted amount, a start-to-end date range and a state name.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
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

public class MyRedPacketActivity extends BaseActivity {
	private MyAdapter mAdapter;
	/**
	 * One list per tab, rebuilt by each successful getMyPacket and null before that.
	 */
	private List<RedPacket> unusedList, usedList, overdueList;
	private MyTabButton overdueTab, unusedTab, usedTab;
	/**
	 * Holds the three tabs so updateTabState can select one and clear the rest.
	 */
	private List<MyTabButton> tabList = new ArrayList<MyTabButton>();
	private ListView packetLv;
	
	/**
	 * Red packet statuses; packetType holds the one whose tab's list is showing.
	 */
	private final int OVERDUE_PACKET = 0; //逾期
	private final int UNUSED_PACKET = 1;//未使用
	private final int IN_USE_PACKET = 2;//使用中
	private final int USED_PACKET = 3;//已使用
	
	// the unused tab is selected when the screen opens
	private int packetType = UNUSED_PACKET;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_red_packet);
		getActionBar().setTitle("我的红包");
		
		overdueTab = (MyTabButton)findViewById(R.id.overdueTab);
		unusedTab = (MyTabButton)findViewById(R.id.unusedTab);
		usedTab = (MyTabButton)findViewById(R.id.usedTab);
		// Matches the initial packetType, so the highlighted tab and the shown list agree on
		// opening.
		unusedTab.setSelected(true);
		
		tabList.add(overdueTab);
		tabList.add(unusedTab);
		tabList.add(usedTab);
		packetLv = (ListView)findViewById(R.id.red_packet_lv);
		mAdapter = new MyAdapter();
		packetLv.setAdapter(mAdapter);
		getMyPacket();
	}
	
	private void getMyPacket() {
		RedPacket.getMyPacket(new BctClientCallback() {
			
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name,
						MyRedPacketActivity.this);
			}
			
			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
				
			}
			
			@Override
			public void onFailure(String message) {
				Log.i("MyRedPacketActivity", "我的红包失败"+message);
				Toast.makeText(MyRedPacketActivity.this, message, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onSuccess(Object obj) {
				Log.i("MyRedPacketActivity", "我的红包获取成功");
				// The success result is cast to a JSONArray of packet objects.
				JSONArray jsonArray = (JSONArray)obj;
				// Fresh lists each time, so a repeated load never appends to earlier results.
				unusedList = new ArrayList<RedPacket>();
				usedList =  new ArrayList<RedPacket>();
				overdueList = new ArrayList<RedPacket>();
				
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						RedPacket item = new RedPacket((JSONObject)jsonArray.get(i));
						// Packets with any other status code, such as IN_USE_PACKET (2), go into
						// none of the lists.
						if(item.status == UNUSED_PACKET){
							item.icon = R.drawable.red_packet_unused;
							unusedList.add(item);
						}else if(item.status == USED_PACKET) {
							item.icon = R.drawable.red_packet_overdue;
							usedList.add(item);
						}else if(item.status == OVERDUE_PACKET){
							item.icon = R.drawable.red_packet_overdue;
							overdueList.add(item);
						}
					
					} catch (JSONException e) {
						// An entry that throws JSONException is printed and skipped, and the loop
						// goes on with the next one.
						e.printStackTrace();
					}
				}
				
				// Loading always ends on the unused list.
				mAdapter.setData(unusedList);
			}
		});
	}

	/**
	 * title 点击事件
	 */
	public void tabOnClicked(View view){
		// The highlight moves even when the same tab is tapped again; only the data swap is
		// guarded by packetType.
		updateTabState(view);
		switch (view.getId()) {
		case R.id.unusedTab:
			// For example, tapping Used while packetType is 1 sets it to 3 and shows usedList; a
			// second tap on Used changes nothing.
			if(packetType!=UNUSED_PACKET){
				packetType = UNUSED_PACKET;
				mAdapter.setData(unusedList);
			}
			break;
		case R.id.usedTab:
			if(packetType!=USED_PACKET){
				packetType = USED_PACKET;
				mAdapter.setData(usedList);
			}
			break;
		case R.id.overdueTab:
			if(packetType!=OVERDUE_PACKET){
				packetType = OVERDUE_PACKET;
				mAdapter.setData(overdueList);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Marks the tab whose id equals the tapped view's id as selected and every other tab as not
	 * selected; a view with no matching id leaves all three unselected.
	 */
	private void updateTabState(View v) {
		int id = v.getId();
		for (MyTabButton item : tabList) {
			if (item.getId() == id ) {
				item.setSelected(true);
			} else {
				item.setSelected(false);
			}
		}
	}
	
	private class MyAdapter extends BaseAdapter{
		private List<RedPacket> data;
		public MyAdapter(){
			data = new ArrayList<>();
		}
		
		public void setData(List<RedPacket> data){
			this.data = data;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// the lists stay null until the packets have been loaded
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates a new row only when no recycled view is given; a recycled row is
				// rebound below.
				convertView = View.inflate(MyRedPacketActivity.this, R.layout.list_item_red_packet,
						null);
			}
			// The packet view is looked up on every bind, since no holder is kept on the row.
			RedPacketView rebPacketView= (RedPacketView) convertView.findViewById(R.id.red_packet_view);
			final RedPacket item = data.get(position);
			rebPacketView.setIcon(item.icon);
			rebPacketView.setMoney(CommonUtils.formatCurrency(item.money));
			// Start and end times are in seconds and are turned into milliseconds as long values;
			// for example, 1500000000 seconds becomes 1500000000000 ms.
			rebPacketView.setTime(formatDate(new Date(item.startTime * 1000l), new Date(item.endTime*1000l) ));
			rebPacketView.setState(item.stateName);
			return convertView;
		}
		
	}
	
	/**
	 * Joins the two short-format dates with a hyphen, giving "start-end".
	 */
	private String formatDate(Date start, Date end){
		StringBuffer sb = new StringBuffer();
		sb.append(Utils.formatDateShortDot(start)).append("-").append(Utils.formatDateShortDot(end));
		return sb.toString();
	}
}
