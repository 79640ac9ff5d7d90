/*
 * Collects comment text for one product in an order, named by the "order_id" and "p_id" intent
 * extras, and posts it with Order.comment when the confirm button is clicked. The cancel button
 * just closes the screen. Success returns result code 11 and finishes; failure shows the message
 * and keeps the typed text.
 */
package com.peldetia.ffdog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.ffdog.sdk.Order;

public class CommentActivity extends Activity {
	private EditText cause_et;
	private int order_id;
	private int p_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When either extra is missing it defaults to 0, and that 0 is sent to the server as is.
		order_id = getIntent().getIntExtra("order_id", 0);
		p_id = getIntent().getIntExtra("p_id", 0);
		setContentView(R.layout.acitivity_refund_cause);
		cause_et = (EditText) findViewById(R.id.cause_et);
		cause_et.setHint("请输入评论内容");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_bt:
			String content = cause_et.getText().toString();
			Order.comment(order_id,p_id, content, new BctClientCallback() {
				@Override
				public void onSuccess(Object obj) {
					Toast.makeText(CommentActivity.this, "评论成功", Toast.LENGTH_SHORT)
							.show();
					// Code 11 is set only on success, so a caller seeing it knows a comment was
					// posted.
					setResult(11);
					finish();
				}

				@Override
				public void onFailure(String msg) {
					Toast.makeText(CommentActivity.this, msg, Toast.LENGTH_SHORT)
							.show();
				}

			});
			break;
		case R.id.cancel_bt:
			finish();
			break;
		}
	}
}
