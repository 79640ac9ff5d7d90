/*
 * Shows the installed app's version name and version code in a text view, under a fixed action bar
 * title.
 */
package com.peldetia.ffdog;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class SystemInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_info_activity);
		TextView info_tv=(TextView) findViewById(R.id.info_tv);
		ActionBar action_bar = getActionBar();
		action_bar.setTitle("\u7cfb\u7edf\u4fe1\u606f");
		showVersion(info_tv);
	}
	//当前版本
	  public void showVersion(TextView tv) {
		String version;
		int versionCode;
		try {
			PackageManager pm = getPackageManager();
			// Flags 0 ask for the basic package info, which includes versionName and versionCode.
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
			version = pi.versionName;
			// With versionName "1.2" and versionCode 5 the text ends in "1.2.5".
			tv.setText("\u7248\u672c\u53f7 "+version+"."+versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the text view is cleared instead of showing partial text.
			tv.setText("");
		 }
	  }

}
