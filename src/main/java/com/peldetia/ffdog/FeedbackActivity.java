/*
 * A feedback form. mOnClick sends cancel clicks to finish() and submit clicks through an
 * empty-text check to feedback(). feedback() posts the text with Customer.feedback and shows a
 * progress dialog from onStart to onFinish. Success shows a toast and closes the screen; failure
 * shows the server message for longer and keeps the text for another try.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Customer;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {

	private EditText feedback_et;
	private Button submit_bt;
	private Button cancel_bt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		feedback_et = (EditText) findViewById(R.id.feedback_et);
		submit_bt = (Button) findViewById(R.id.submit_bt);
		cancel_bt = (Button) findViewById(R.id.cancel_bt);
	}

	/**
	 * Clicks are told apart by view id, so any other id is ignored.
	 */
	public void mOnClick(View v) {
		if (v.getId() == R.id.cancel_bt) {
			finish();
		} else if (v.getId() == R.id.submit_bt) {
			String content = feedback_et.getText().toString();
			// Only the empty string is refused. The text is not trimmed, so whitespace alone
			// passes and is sent.
			if(content==null||content.equals("")){
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
				return ;
			}
			feedback(content);
		}
	}

	private void feedback(String content) {
		Customer.feedback(content, new BctClientCallback() {
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, FeedbackActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object obj) {
				Toast.makeText(FeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onFailure(String msg) {
				Toast.makeText(FeedbackActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
