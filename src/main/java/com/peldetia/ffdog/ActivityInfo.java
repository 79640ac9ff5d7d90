/*
 * Info screen that claims the red packet whose id arrives in the "id" extra. getRedPacket takes a
 * View so it can serve as a click handler and calls RedPacket.receivePacket. A progress dialog
 * shows while the request runs, then a toast shows the failure message or a confirmation on
 * success.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.RedPacket;

public class ActivityInfo  extends BaseActivity{
	private int id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("活动信息");
		// A missing extra leaves id 0, which is still sent in the claim.
		id = getIntent().getIntExtra("id", 0);
		setContentView(R.layout.activity_info);
	}
	
	public void getRedPacket(View view){
		RedPacket.receivePacket(id, new BctClientCallback() {
			
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, ActivityInfo.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onFailure(String s) {
				Log.d("receivePacket",s);
				Toast.makeText(ActivityInfo.this, s, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(ActivityInfo.this, "您已成功领取红包", Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
