/*
 * Lists the candidate couriers for an order, grouped under header rows, and confirms the one the
 * user picks. The order_id extra is sent to Sender.getSelectSender on creation and again from the
 * refresh menu item. The result replaces the shared senders list, which both the adapter and the
 * click listener index. Header entries, marked by isTitle, are drawn as plain text and ignore
 * taps. Tapping a courier calls GrabOrder.confirmSender with its grad_id; on success the courier
 * is stored in Session and the screen finishes with result code 0. Both network calls keep a
 * progress dialog open until they finish.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.DensityUtils;
import com.peldetia.common.Session;
import com.peldetia.common.Utils;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.GrabOrder;
import com.peldetia.ffdog.sdk.Sender;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

public class SelectSenderActivity extends BaseActivity {

  private ListView mListview;
  private MyAdapter mAdapter;
  /**
   * A mixed list of header entries and courier entries, in display order. It is null until the
   * first load succeeds.
   */
  private List<Sender> senders;
  /**
   * One decimal place, used only for distances shown in kilometres.
   */
  private final DecimalFormat df = new DecimalFormat("0.0");

  private String groupSn;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    groupSn = getIntent().getStringExtra("group_sn");
    setContentView(R.layout.activity_select_sender);
    getActionBar().setTitle("选择送货人");

    getSelectSender(getIntent().getStringExtra("order_id"));
    mListview = (ListView) findViewById(R.id.lv);
    mAdapter = new MyAdapter();
    mListview.setAdapter(mAdapter);

    mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Sender sender = senders.get(position);
        // Header rows are skipped, so only a real courier can be confirmed.
        if (!sender.isTitle) {
          confirmSender(sender);
        }
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // 加载菜单
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.ff, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_refresh:
        // Repeats the load for the same order_id, which replaces the whole list.
        getSelectSender(getIntent().getStringExtra("order_id"));
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  private void confirmSender(final Sender sender) {
    GrabOrder.confirmSender(sender.grad_id, new BctClientCallback() {
      @Override
      public void onStart() {
        WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name,
            SelectSenderActivity.this);
      }

      @Override
      public void onFinish() {
        WizardAlertDialog.getInstance().closeProgressDialog();
      }

      @Override
      public void onSuccess(Object obj) {
        // The chosen courier travels back to the caller through Session, because the returned
        // Intent carries no extras.
        Session.getInstance().setSender(sender);
        SelectSenderActivity.this.setResult(0, new Intent());
        SelectSenderActivity.this.finish();
      }

      @Override
      public void onFailure(String error) {
        Toast.makeText(SelectSenderActivity.this, error, Toast.LENGTH_SHORT).show();
      }
    });
  }

  public void getSelectSender(String order_id) {
    Sender.getSelectSender(order_id, new BctClientCallback() {

      @Override
      public void onStart() {
        WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name,
            SelectSenderActivity.this);
      }

      @Override
      public void onFinish() {
        WizardAlertDialog.getInstance().closeProgressDialog();
      }

      @Override
      public void onSuccess(Object obj) {
        // Replacing the list and then notifying redraws the headers and couriers together.
        senders = (List<Sender>) obj;
        mAdapter.notifyDataSetChanged();
        Log.d("onSuccess", obj.toString());
      }

      @Override
      public void onFailure(String error) {
        Log.e("selectSender", error);
        Toast.makeText(SelectSenderActivity.this, error, Toast.LENGTH_LONG).show();
      }
    });
  }

  public class MyAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // Gives zero rows while senders is null, before the first load.
      return senders == null ? 0 : senders.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final Sender sender = senders.get(position);
      View view = null;
      // A header row is built fresh every time as a bare TextView with size-18 text and 5 dp
      // padding on each side, and it never reuses convertView.
      if (sender.isTitle) {
        view = new TextView(SelectSenderActivity.this);
        ((TextView) view).setTextSize(18);
        ((TextView) view).setGravity(Gravity.LEFT);
        ((TextView) view).setPadding(DensityUtils.dip2px(SelectSenderActivity.this, 5),
            DensityUtils.dip2px(SelectSenderActivity.this, 5),
            DensityUtils.dip2px(SelectSenderActivity.this, 5),
            DensityUtils.dip2px(SelectSenderActivity.this, 5));
        ((TextView) view).setText(sender.titleName);
      } else {
        ViewHolder holder = null;
        // Header rows are plain TextViews and never LinearLayouts, so this check stops a recycled
        // header from being treated as an item row with a ViewHolder tag.
        if (convertView != null && convertView instanceof LinearLayout) {
          view = convertView;
          holder = (ViewHolder) view.getTag();
        } else {
          holder = new ViewHolder();
          view = View.inflate(SelectSenderActivity.this, R.layout.senders_item_listview, null);
          holder.sender_iv = (ImageView) view.findViewById(R.id.sender_iv);
          holder.sender_name_tv = (TextView) view.findViewById(R.id.sender_name_tv);
          holder.sender_distance_tv = (TextView) view.findViewById(R.id.sender_distance_tv);
          holder.sender_free_tv = (TextView) view.findViewById(R.id.sender_free_tv);
          holder.statu = (TextView) view.findViewById(R.id.statu);
          holder.praise_count = (TextView) view.findViewById(R.id.praise_count);
          holder.attention = (TextView) view.findViewById(R.id.attention);
          view.setTag(holder);
        }
        holder.sender_free_tv.setText("运费:" + Utils.df.format(sender.getSender_price()));
        holder.sender_name_tv.setText(sender.getName());
        int distance = sender.getDistance();
        String dis;
        // Distances above 1000 m switch to kilometres with one decimal. For example, 1500 becomes
        // 1.5km, while exactly 1000 stays 1000m.
        if (distance > 1000) {
          dis = df.format(distance / 1000D) + "km";
        } else {
          dis = distance + "m";
        }

        holder.sender_distance_tv.setText(dis);
        ImageLoader.getInstance()
            .displayImage(sender.getThumbnail().getMedium(), holder.sender_iv);
        // A status of 2 shows one label and disables the status view. Every other value shows the
        // other label and enables the view.
        if (sender.grad_status == 2) {
          holder.statu.setText("已抢单");
          holder.statu.setEnabled(false);
        } else {
          holder.statu.setText("未抢单");
          holder.statu.setEnabled(true);
        }
        // Only 0 selects the first label; any other value selects the second.
        if (sender.attention == 0) {
          holder.attention.setText("未关注您");
        } else {
          holder.attention.setText("已关注您");
        }

        holder.praise_count.setText(" " + sender.getPraise());
      }
      return view;
    }
  }

  /**
   * Caches the child views of a courier row and is stored as that row's tag, so recycled rows skip
   * findViewById.
   */
  private class ViewHolder {
    ImageView sender_iv;
    TextView sender_name_tv, sender_distance_tv, no_send_tv, sender_phone_tv,
        sender_free_tv, statu, praise_count, attention;
  }
}
