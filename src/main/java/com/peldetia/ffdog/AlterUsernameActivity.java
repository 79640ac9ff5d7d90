/*
 * Lets the user edit a display name that arrives prefilled from the launching intent's "name"
 * extra. Tapping the action-bar confirm item sends the name to the server with
 * Customer.updateInfoKV under the key "name". A progress dialog is shown from onStart until
 * onFinish. On success the new name goes back to the caller and the screen closes; on failure the
 * server message is shown and the screen stays open so the user can retry.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Customer;

public class AlterUsernameActivity extends BaseActivity {

	private EditText name_et;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras, because getExtras() returns null when it has
		// none.
		String oldName = getIntent().getExtras().getString("name");
		setContentView(R.layout.alter_username_activity);
		name_et = (EditText)findViewById(R.id.name_et);
		name_et.setText(oldName);
		getActionBar().setTitle("修改名称");
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_name, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_confirm:
			// This is final so that the anonymous callback can return exactly the text that was
			// sent.
			final String name = name_et.getText().toString();
			Customer.updateInfoKV("name", name, new BctClientCallback(){

				@Override
				public void onSuccess(Object obj) {
					// The caller gets the new name under "name" with result code RESULT_CANCELED,
					// so it has to look for the extra rather than test for RESULT_OK.
					setResult(RESULT_CANCELED, new Intent().putExtra("name", name));
					Toast.makeText(AlterUsernameActivity.this, "更新成功", Toast.LENGTH_SHORT).show();					
					finish();				
				}

				@Override
				public void onFailure(String msg) {
					Toast.makeText(AlterUsernameActivity.this, msg, Toast.LENGTH_SHORT).show();					
				}

				@Override
				public void onStart() {
					WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, AlterUsernameActivity.this);
				}

				@Override
				public void onFinish() {
					WizardAlertDialog.getInstance().closeProgressDialog();
				}				
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
