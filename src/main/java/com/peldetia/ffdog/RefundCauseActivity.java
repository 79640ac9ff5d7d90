/*
 * Collects a refund reason for the order whose id comes in the "id" extra and submits it through
 * Order.refund. onClick handles the cancel and confirm buttons: cancel just finishes, while
 * confirm sends the typed text and, on success, returns result code 1 before finishing.
 */
package com.peldetia.ffdog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Order;

public class RefundCauseActivity extends Activity {
	private EditText cause_et;
	private int id;
	/**
	 * Result code handed back to the caller after a successful request.
	 */
	private int RESULT_CODE=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_refund_cause);
		cause_et = (EditText) findViewById(R.id.cause_et);
		// Falls back to 0 when the extra is missing.
		id = getIntent().getIntExtra("id", 0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_bt:
			finish();
			break;
		case R.id.confirm_bt:
			// The text is read when confirm is tapped and sent as typed.
			String remark = cause_et.getText().toString();
			Order.refund(id, remark, new BctClientCallback() {

				@Override
				public void onSuccess(Object obj) {
					Toast.makeText(RefundCauseActivity.this, "申请成功", Toast.LENGTH_SHORT).show();
					// The result is set and the screen finishes once the request succeeded.
					setResult(RESULT_CODE, null);
					finish();
				}

				@Override
				public void onFailure(String msg) {
					// Failure shows a fixed message and keeps the screen open for another try.
					Toast.makeText(RefundCauseActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onStart() {
					WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, RefundCauseActivity.this);
				}

				@Override
				public void onFinish() {
					WizardAlertDialog.getInstance().closeProgressDialog();
				}

			});
			break;

		default:
			break;
		}
	}
}
