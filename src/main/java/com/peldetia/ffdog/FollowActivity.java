/*
 * Lets the user follow or unfollow one employer, whose id arrives in the "id" extra, and set a
 * discount ratio with a slider. Tapping yes calls Sender.followEmployer. Its success creates the
 * result intent and then calls employerShipFree with the slider value. Only that second call's
 * success adds "ratio", sets result code 1 and finishes. Tapping no calls Sender.unfollowEmployer,
 * which returns isFollow false and finishes. Progress-dialog and toast feedback come from the
 * BctClientCallback hooks.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Sender;

public class FollowActivity extends BaseActivity implements View.OnClickListener {

	private boolean isNew;
	private int id;
	private SeekBar sb;

	private TextView ratioEt;

	Intent intent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getIntExtra("id", 0);

		setContentView(R.layout.activity_follow);
		findViewById(R.id.yes_bt).setOnClickListener(this);
		findViewById(R.id.no_bt).setOnClickListener(this);
		isNew = true;
		ratioEt = (TextView) findViewById(R.id.ratio_et);
		sb = (SeekBar) findViewById(R.id.sb);

		// The float extra is cast to int, so the fraction is dropped: 8.5 becomes 8. It defaults
		// to 10 when absent.
		int dazhe = (int) getIntent().getFloatExtra("dazhe", 10);
		int mark = getIntent().getIntExtra("guangzhu", -1);

		// The field and slider are prefilled only when the "guangzhu" extra is exactly 1.
		// Otherwise both keep their layout defaults.
		if (1 == mark) {
			ratioEt.setText(dazhe + "");
			// 进度条的进度比折扣小 1
			dazhe = dazhe - 1;
			if (dazhe < 0) {
				dazhe = 0;
			}
			// This runs before registclick attaches the listener, so it doesn't overwrite the text
			// already set and leaves isNew true. Example: dazhe 8 shows "8" with progress 7.
			sb.setProgress(dazhe);
		}

		registclick();

	}

	private void registclick() {
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// The displayed ratio is always progress plus one, so progress 0 shows "1". This
				// is the inverse of the minus-one mapping in onCreate.
				ratioEt.setText((progress + 1) + "");
				isNew = false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.yes_bt:
				followEmployer(id);
				break;
			case R.id.no_bt:
				unFollowEmployer(id);
				break;
		}
	}

	public void followEmployer(final int id) {
		Sender.followEmployer(id, new BctClientCallback() {

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, FollowActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(FollowActivity.this, "关注成功", Toast.LENGTH_LONG)
						.show();
				// 关注成功 设置 是否关注返回标志
				intent = new Intent();
				intent.putExtra("isFollow", true);
				// An empty field sends a ratio of 0. Otherwise the text is parsed as a float, such
				// as "7" becoming 7.0.
				if (ratioEt.getText().toString().equals("")) {
					employerShipFree(id, 0);
				} else {
					employerShipFree(id,
							Float.parseFloat(ratioEt.getText().toString()));
				}
			}

			@Override
			public void onFailure(String message) {
				Log.d("onFailure", message);
				Toast.makeText(FollowActivity.this, message, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	public void unFollowEmployer(int id) {
		Sender.unfollowEmployer(id, new BctClientCallback() {

			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, FollowActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(FollowActivity.this, "成功取消关注",
						Toast.LENGTH_SHORT).show();
				intent = new Intent();
				intent.putExtra("isFollow", false);
				// Result code 1 matches the code the follow path returns, so the caller tells the
				// outcomes apart only by the isFollow extra.
				setResult(1, intent);
				finish();
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(FollowActivity.this, message, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	// 改变打折折扣
	public void employerShipFree(final int id, final float ratio) {
		// This depends on followEmployer's success having already assigned the intent field,
		// because both callbacks below write to it.
		Sender.employerShipFree(id, ratio, new BctClientCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(FollowActivity.this, "折扣设置成功",
						Toast.LENGTH_SHORT).show();
				// The ratio is reported back as the float that was sent to the server, not as
				// re-read text.
				intent.putExtra("ratio", ratio);
				setResult(1, intent);
				finish();
			}

			@Override
			public void onFailure(String message) {
				Log.d("onFailure", message);
				Toast.makeText(FollowActivity.this, message,
						Toast.LENGTH_SHORT).show();
				// Following succeeded before the discount failed.
				setResult(1, intent);
			}
		});
	}
}
