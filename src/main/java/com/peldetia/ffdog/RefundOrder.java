/*
 * Shows the refund orders in a list and opens a detail screen for a tapped order. onCreate
 * inflates the layout and connects the ListView to an inner adapter. onResume asks
 * Order.getRefundOrderList for fresh data each time the screen comes back to the front. The
 * callback replaces the shared orders field and tells the adapter to redraw. The adapter and the
 * click listener both index into that same field, so rows and taps always line up with the latest
 * list.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Utils;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.utils.CommonUtils;
import com.peldetia.ffdog.utils.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.Date;
import java.util.ArrayList;

public class RefundOrder extends BaseActivity {

  private ListView mListView;
  private MyAdapter mAdapter;
  /**
   * Null until the first successful fetch. Each later fetch replaces it whole instead of merging
   * into it.
   */
  private ArrayList<Order> orders;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getActionBar().setTitle("退款订单");
    setContentView(R.layout.activity_refund_order);

    findview();
    registerclick();
  }

  @Override protected void onResume() {
    super.onResume();
    // Fetching here rather than in onCreate reloads the list whenever the user returns, for
    // example from the detail screen.
    getRefundOrderList();
  }

  private void findview() {
    mListView = (ListView) findViewById(R.id.lv);
    mAdapter = new MyAdapter();
    mListView.setAdapter(mAdapter);
  }

  private void registerclick() {
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position maps straight onto orders because the adapter counts its rows from the same
        // list.
        Order order = orders.get(position);
        Intent intent = new Intent(RefundOrder.this, ReFundDetailAcitity.class);
        intent.putExtra("order", order);
        startActivity(intent);
      }
    });
  }

  private class MyAdapter extends BaseAdapter {

    @Override public int getCount() {
      // Gives zero rows before data arrives, so the ListView can be drawn while orders is still
      // null.
      return orders == null ? 0 : orders.size();
    }

    @Override public Order getItem(int position) {
      return null;
    }

    @Override public long getItemId(int position) {
      return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      ViewHolder holder;
      // Child views are looked up only for a freshly inflated row. A recycled row gets its holder
      // back from its tag, which avoids repeating findViewById.
      if (convertView == null) {
        holder = new ViewHolder();
        view = View.inflate(RefundOrder.this, R.layout.allindent_fragment_item, null);
        holder.order_atatus_tv = (TextView) view.findViewById(R.id.order_atatus_tv);
        holder.order_total_tv = (TextView) view.findViewById(R.id.order_total_tv);
        holder.order_sn_tv = (TextView) view.findViewById(R.id.order_sn_tv);
        holder.order_time_tv = (TextView) view.findViewById(R.id.order_time_tv);
        holder.order_iv = (ImageView) view.findViewById(R.id.order_iv);
        view.setTag(holder);
      } else {
        view = convertView;
        holder = (ViewHolder) view.getTag();
      }

      Order order = orders.get(position);
      holder.order_atatus_tv.setText(order.getPay_status_name() + "  " + order.getShip_status_name());
      holder.order_sn_tv.setText(order.getSn());
      // The creation time is multiplied by 1000 to turn seconds into the milliseconds Date
      // expects, so 1,000 becomes 1,000,000 ms.
      holder.order_time_tv.setText(Utils.formatDateLong(new Date(order.getCreateTime() * 1000L)));
      holder.order_total_tv.setText(
          CommonUtils.formatCurrency(order.getOrder_amount()));
      // Each order must carry at least one product, because the row image is the first product's
      // small thumbnail.
      ImageLoader.getInstance().displayImage(
          order.getProducts().get(0).getThumbnail().getSmall(),
          holder.order_iv, Options.getListOptions());
      return view;
    }
  }

  private class ViewHolder {
    TextView order_atatus_tv;
    TextView order_total_tv;
    TextView order_sn_tv;
    TextView order_time_tv;
    ImageView order_iv;
  }

  public void getRefundOrderList() {
    Order.getRefundOrderList(new BctClientCallback() {
      @Override public void onStart() {
        super.onStart();
      }

      @Override public void onFinish() {
        super.onFinish();
      }

      @Override public void onSuccess(Object obj) {
        // The cast assumes the callback delivers an ArrayList of Order. Replacing the field and
        // then notifying makes the adapter redraw from the new list.
        orders = (ArrayList<Order>) obj;
        mAdapter.notifyDataSetChanged();
      }

      @Override public void onFailure(String error) {
        super.onFailure(error);
      }
    });
  }
}
