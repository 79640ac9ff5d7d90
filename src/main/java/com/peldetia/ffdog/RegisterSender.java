/*
 * The confirm handler records a true isRegister flag in the private userInfo preferences. It then
 * finishes with result code 0 and a goSendPage extra set to true for the calling activity.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class RegisterSender extends BaseActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_sender_activity);
    getActionBar().setTitle("帮派");
  }

  public void confirm(View v) {
    SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
    sp.edit().putBoolean("isRegister", true).commit();
    Intent intent = new Intent();
    intent.putExtra("goSendPage", true);
    setResult(0, intent);
    finish();
  }
}
