/*
 * Runs a two-step phone registration inside a pager that does not swipe. Page one takes a phone
 * number and requests an SMS code through Customer.smsCode. On confirm, it records the number and
 * the typed code and switches to page two. Page two checks that the two password fields match and
 * sends the phone, code and password to Customer.register. The steps must run in that order, since
 * submit reuses the telephone and code fields that confirm filled in. A background thread counts
 * down through count and posts each value to handler, which redraws the code button and finally
 * re-enables it.
 */
package com.peldetia.ffdog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.utils.RegexUtils;
import com.peldetia.ffdog.view.NoScrollViewPager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Both stay empty until an SMS request succeeds or confirm runs. An empty telephone is what
   * makes confirm refuse early.
   */
  private String code = "", telephone = "";
  private NoScrollViewPager vp;
  private EditText code_et, phone_et, passwd_et, cfm_et;// 验证码 电话号码 密码
  private Button getCode_btn, confirm_btn;
  private View phonePage, passwordPage;
  /**
   * Shared by the countdown thread and the UI thread. It is volatile so that a write of -1 from
   * confirm or onDestroy is seen by the loop.
   */
  private volatile int count;
  /**
   * Two-digit pattern, so 5 seconds left shows as 05.
   */
  private DecimalFormat df = new DecimalFormat("00");

  private Handler handler = new Handler() {

    // msg.what carries the seconds left. The final message, 0, puts back the button's original
    // label and enables it again.
    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      getCode_btn.setText("重置: " + df.format(msg.what) + " 秒");
      if (msg.what == 0) {
        getCode_btn.setEnabled(true);
        getCode_btn.setText("获取验证码");
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_activity);
    vp = (NoScrollViewPager) findViewById(R.id.register_vp);

    LayoutInflater inflate = getLayoutInflater();
    phonePage = inflate.inflate(R.layout.register_item, null);
    passwordPage = inflate.inflate(R.layout.setpwd, null);
    List<View> vList = new ArrayList<View>();
    vList.add(phonePage);
    vList.add(passwordPage);
    // The pager adapter holds only the two prebuilt pages, so the fields found in initView keep
    // pointing at the views the user sees.
    vp.setAdapter(new MyAdapter(vList));

    initView();
  }

  private void initView() {
    code_et = (EditText) phonePage.findViewById(R.id.code_et);
    phone_et = (EditText) phonePage.findViewById(R.id.phone_et);
    getCode_btn = (Button) phonePage.findViewById(R.id.get_code_btn);
    confirm_btn = (Button) phonePage.findViewById(R.id.confirm_btn);

    passwd_et = (EditText) passwordPage.findViewById(R.id.passwd_et);
    cfm_et = (EditText) passwordPage.findViewById(R.id.cfm_et);
    Button submint_btn = (Button) passwordPage.findViewById(R.id.submit_bt);

    getActionBar().setTitle("快速注册");

    submint_btn.setOnClickListener(this);
    getCode_btn.setOnClickListener(this);
    confirm_btn.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.submit_bt:
        System.out.println("提交");
        // The request is sent only when both password fields match exactly. Otherwise a toast is
        // shown and nothing is submitted.
        if (passwd_et.getText().toString().equals(cfm_et.getText().toString())) {
          Customer.register(telephone, code, passwd_et.getText().toString(), new BctClientCallback() {
            public void onFailure(String error) {
              Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_LONG).show();
              // After a failed registration the user is returned to the phone page without
              // animation.
              vp.setCurrentItem(0, false);
            }

            public void onSuccess(Object obj) {
              System.out.println("注册成功");
              Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_LONG).show();
              RegisterActivity.this.finish();
            }
          });
        } else {
          Toast.makeText(this, "密码不相同", Toast.LENGTH_LONG).show();
          return;
        }
        break;
      case R.id.get_code_btn:// 获取验证码
        String phone = phone_et.getText().toString();
        // Equivalent to: the number is non-empty and RegexUtils.regPhone accepts it.
        if (!(TextUtils.isEmpty(phone) || !RegexUtils.regPhone(phone))) {
          Customer.smsCode(phone, new BctClientCallback() {
            public void onSuccess(Object obj) {
              Customer customer = (Customer) obj;
              // The number kept is the one the server returns, and confirm later compares the text
              // field against it.
              telephone = customer.getTelephone();
              System.out.println("验证码获取成功");
              getCode_btn.setEnabled(false);
              new Thread() {
                @Override public void run() {
                  super.run();
                  // Posts 60, 59 and so on down to 0, one second apart, which is 61 messages in
                  // all. The post-decrement leaves count at -1 and ends the loop.
                  count = 60;
                  while (count >= 0) {
                    handler.sendEmptyMessage(count--);
                    SystemClock.sleep(1000);
                  }
                }
              }.start();
            }

            public void onFailure(String error) {
              Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_LONG).show();
            }
          });
        } else {
          Toast.makeText(this, "请正确填写电话号码", Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.confirm_btn:
        System.out.println("确认");
        if (telephone.equals("")) {
          Toast.makeText(this, "请先获取验证码", Toast.LENGTH_LONG).show();
          return;
        }
        // Catches an edit to the phone field made after requesting a code, because the field must
        // still equal the number the code was sent to.
        if (!phone_et.getText().toString().equals(telephone)) {
          Toast.makeText(this, "请检查电话是否正确", Toast.LENGTH_LONG).show();
          return;
        }
        // The backend checks the code when the password is submitted.
        code = code_et.getText().toString();
        // Setting -1 makes the countdown loop stop at its next check, which comes after the
        // current one-second sleep.
        count = -1;
        vp.setCurrentItem(1, false);
        break;
    }
  }

  @Override protected void onDestroy() {
    // Stops the countdown loop so it does not keep posting to the handler after the screen is
    // destroyed.
    count = -1;
    super.onDestroy();
  }

  private class MyAdapter extends PagerAdapter {
    private List<View> items = new ArrayList<View>();

    public MyAdapter(List<View> items) {
      this.items = items;
    }

    @Override public int getCount() {
      return items.size();
    }

    /**
     * Each page object is the view itself, so comparing identity is enough.
     */
    @Override public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override public void destroyItem(View view, int index, Object object) {
      ((ViewPager) view).removeView(items.get(index));
    }

    /**
     * Adds the prebuilt page instead of inflating a new one. destroyItem removes that same view,
     * so the page can be added again later.
     */
    @Override public Object instantiateItem(View view, int index) {
      ((ViewPager) view).addView(items.get(index), 0);
      return items.get(index);
    }
  }
}
