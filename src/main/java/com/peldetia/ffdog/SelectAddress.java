/*
 * Lets the user pick a delivery address from the saved ones or add a new one. onCreate loads the
 * address set through CustomerAddress.getAddressSet and shows a progress dialog meanwhile. Each
 * result is appended to the adapter's own list. Choosing a row stores that address in the Session
 * singleton and finishes with result code 2, so the caller reads the choice from Session and not
 * from the empty returned Intent. The add action opens AddAdressActivity with request code 1. When
 * that activity answers with result 1, the new address is read from Session as well and placed
 * first.
 */
package com.peldetia.ffdog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.CustomerAddress;

import java.util.ArrayList;
import java.util.List;

public class SelectAddress extends BaseActivity {
  private ListView address_lv;
  /**
   * The adapter owns the address list, and rows, taps and inserts all go through it.
   */
  private MyAdapter mAdapter;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.manage_address_activity);

    address_lv = (ListView) findViewById(R.id.address_lv);
    getActionBar().setTitle("选择地址");
    mAdapter = new MyAdapter();
    address_lv.setAdapter(mAdapter);

    address_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The tapped position indexes the adapter's list directly, matching getItemId, which
        // returns the position.
        CustomerAddress address = mAdapter.getItem(position);
        Session.getInstance().setcAddress(address);
        Intent intent = new Intent();
        SelectAddress.this.setResult(2, intent);
        SelectAddress.this.finish();
      }
    });

    //获取地址数据
    CustomerAddress.getAddressSet(new BctClientCallback() {

      @Override public void onSuccess(Object obj) {
        List<CustomerAddress> items = (List<CustomerAddress>) obj;
        // Appends to whatever the adapter already holds instead of replacing it.
        for (int i = 0; i < items.size(); i++) {
          mAdapter.addItem(items.get(i));
        }
        mAdapter.notifyDataSetChanged();
      }

      @Override public void onFailure(String error) {
        Toast.makeText(SelectAddress.this, error, Toast.LENGTH_LONG).show();
      }

      @Override public void onStart() {
        WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, SelectAddress.this);
      }

      @Override public void onFinish() {
        WizardAlertDialog.getInstance().closeProgressDialog();
      }
    });
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.actionbar_address, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.action_add:
        Intent intent = new Intent(this, AddAdressActivity.class);
        intent.putExtra("from", "cart");
        startActivityForResult(intent, 1);
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Both codes must be 1. Any other reply leaves the list unchanged.
    if (requestCode == 1 && resultCode == 1) {
      CustomerAddress addr = Session.getInstance().getcAddress();
      // Inserting at index 0 puts the newest address at the top of the list.
      mAdapter.addItem(0, addr);
      mAdapter.notifyDataSetChanged();
    }
  }

  private class MyAdapter extends BaseAdapter {
    private List<CustomerAddress> items = new ArrayList<CustomerAddress>();

    public MyAdapter() {
    }

    public void addItem(CustomerAddress item) {
      items.add(item);
    }

    public void addItem(int i, CustomerAddress item) {
      items.add(i, item);
    }

    public void clean() {
      items.clear();
      notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to item, going by CustomerAddress equality, and redraws.
     * Nothing happens if no entry matches.
     */
    public void delete(CustomerAddress item) {
      items.remove(item);
      notifyDataSetChanged();
    }

    @Override public int getCount() {
      return items.size();
    }

    @Override public CustomerAddress getItem(int position) {
      return items.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
      // Only a missing row view is inflated. A recycled row is reused, and its three text views
      // are looked up again on every call.
      if (view == null) {
        view = View.inflate(SelectAddress.this, R.layout.address_item_lv, null);
      }
      TextView address_tv = (TextView) view.findViewById(R.id.address_tv);
      TextView buyer_tv = (TextView) view.findViewById(R.id.buyer_tv);
      TextView phone_tv = (TextView) view.findViewById(R.id.phone_tv);

      address_tv.setText(items.get(position).getAddress());
      buyer_tv.setText(items.get(position).getName());
      phone_tv.setText(items.get(position).getTelephone());
      return view;
    }
  }
}
