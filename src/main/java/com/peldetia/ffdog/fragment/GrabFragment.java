/*
 * Lists orders that can be grabbed and lets the user claim one. The list reloads through getList
 * when the fragment becomes visible, on resume while not hidden, and when either of two broadcast
 * actions arrives. If the session customer has no bound suppliers, a hint is shown and the list is
 * emptied instead of fetched. The isRefresh flag stops a new fetch while one is already running.
 * Each row's button calls grab, which removes the claimed row locally on success. Two text links
 * open the send-money and my-send screens.
 */
package com.peldetia.ffdog.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.GradDetailActivity;
import com.peldetia.ffdog.MySendActivity;
import com.peldetia.ffdog.R;
import com.peldetia.ffdog.SendMoney;
import com.peldetia.ffdog.sdk.GrabOrder;
import com.peldetia.ffdog.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GrabFragment extends Fragment {

    private MyAdapter mAdapter;
    /**
     * tishi is the hint view shown when the customer has no bound suppliers.
     */
    private TextView tishi;
    private int currentPos;
    private int swicth;
    private MyBroadcastReceiver mBroadcastReceiver;
    /**
     * This mirrors the last value passed to onHiddenChanged; it is false until the first call, so
     * onResume loads the list on the first display.
     */
    private boolean isHide;
    /**
     * This is set from a fetch's onStart until its onFinish, and getList checks it to skip
     * overlapping requests.
     */
    private boolean isRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grab, container, false);
        tishi = (TextView) view.findViewById(R.id.tttt);
        ListView grabLv = (ListView) view.findViewById(R.id.grab_lv);
        mAdapter = new MyAdapter();
        grabLv.setAdapter(mAdapter);
        grabLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        //设置指定地点,免费送主页面
        seting(view);

        // Either action, the pay-finish one or the show-grab one, makes the receiver reload the
        // list.
        IntentFilter intentFilter = new IntentFilter("com.peldetia.ffdog.payfinish");
        intentFilter.addAction("com.ffdog.showgrab");
        mBroadcastReceiver = new MyBroadcastReceiver();
        // Registered on the host activity each time the view is created, and unregistered when
        // that view is destroyed.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onCreateView, so each created view registers exactly
        // one receiver.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Wires the free-send link to SendMoney and the select-shop link to MySendActivity.
     */
    private void seting(View view) {
        send_free = (TextView) view.findViewById(R.id.send_free);
        select_shop = (TextView) view.findViewById(R.id.select_shop);

        send_free.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SendMoney.class);
                getActivity().startActivity(intent);


            }
        });


        select_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MySendActivity.class);
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The value is stored so that onResume can tell whether the fragment is currently visible.
        isHide = hidden;
        if (!hidden) { //显示
            System.out.println("-----------------------------------onHiddenChanged");
            int supplierCount = Session.getInstance().getCustomer().getBoundSupplierNum();
            // A count of zero or less means there is nothing to grab, so no request is sent.
            if (supplierCount <= 0) {
                tishi.setVisibility(View.VISIBLE);
                // A fresh empty list replaces the adapter's data, which clears the rows without a
                // network call.
                List<GrabOrder> data = new ArrayList<GrabOrder>();
                mAdapter.setData(data);
            } else {
                tishi.setVisibility(View.GONE);
                getList();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // This uses the same rule as onHiddenChanged, so returning from another screen (for
        // example, after a grab detail) refreshes the list while it is visible.
        if (!isHide) { //显示
            System.out.println("--------------------------------------onResume");
            int supplierCount = Session.getInstance().getCustomer().getBoundSupplierNum();
            if (supplierCount <= 0) {
                tishi.setVisibility(View.VISIBLE);
                List<GrabOrder> data = new ArrayList<GrabOrder>();
                mAdapter.setData(data);
            } else {
                tishi.setVisibility(View.GONE);
                getList();
            }
        }
    }


    private void getList() {
        // Calls made while a fetch is in flight return here, so a broadcast that arrives during a
        // load does not start a second one.
        if (isRefresh) {
            return;
        }
        GrabOrder.getList(new BctClientCallback() {


            @Override
            public void onStart() {
                isRefresh = true;
                WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, getActivity());
            }

            @Override
            public void onFinish() {
                isRefresh = false;
                WizardAlertDialog.getInstance().closeProgressDialog();
            }

            @Override
            public void onSuccess(Object content) {
                List<GrabOrder> data = (List<GrabOrder>) content;
                // An empty result still reaches setData, so the old rows are cleared as well as
                // the toast being shown.
                if (data.size() == 0) {
                    Toast.makeText(getActivity(), "未发现可抢单", Toast.LENGTH_SHORT).show();
                }
                // The adapter keeps this list object itself, and later removeItem calls change it
                // in place.
                mAdapter.setData(data);
            }


            @Override
            public void onFailure(String content) {
                // On failure only the message is shown, and the current rows stay.
                Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Claims the order with the given grab id; on failure the toast shows the server message and
     * the list is unchanged.
     */
    private void grab(final int id, final int postion) {
        GrabOrder.grab(id, new BctClientCallback() {
            @Override
            public void onStart() {
                WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, getActivity());
            }

            @Override
            public void onFinish() {
                WizardAlertDialog.getInstance().closeProgressDialog();
            }

            @Override
            public void onSuccess(Object content) {
                Toast.makeText(getActivity(), "抢单成功", Toast.LENGTH_SHORT).show();
                // The row is found again by its grab id (the list may have changed since it was
                // bound) and removed locally, with no reload from the server.
                for (int k = 0; k < mAdapter.getCount(); k++) {
                    if (mAdapter.getItem(k).getGrabId() == id) {
                        mAdapter.removeItem(k);
                        break;
                    }
                }
            }

            @Override
            public void onFailure(String content) {
                Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Holds a list reference that setData replaces wholesale; removeItem deletes by position, and
     * both notify the ListView.
     */
    private class MyAdapter extends BaseAdapter {
        private List<GrabOrder> data = new ArrayList<GrabOrder>();

        public MyAdapter() {
        }

        public void setData(List<GrabOrder> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        public void removeItem(int pos) {
            data.remove(pos);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public GrabOrder getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the row id, so ids shift when a row is removed.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // This records the position of the most recently bound row, which is not necessarily
            // the one the user touches.
            currentPos = i;
            // Only newly inflated rows get a holder; recycled views reuse the holder stored in
            // their tag.
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.grab1_item, null);
                Viewholder holder = new Viewholder();
                holder.shop_name = (TextView) view.findViewById(R.id.shop_name);
                holder.order_money = (TextView) view.findViewById(R.id.order_money);
                holder.orderIv = (ImageView) view.findViewById(R.id.order_iv);
                holder.sender_address = (TextView) view.findViewById(R.id.sender_address);

                holder.grabBt = (Button) view.findViewById(R.id.grabBt);
                view.setTag(holder);
            }
            final Viewholder holder = (Viewholder) view.getTag();
            holder.shop_name.setText(data.get(i).supplier_name);
            holder.order_money.setText(CommonUtils.formatCurrency(data.get(i).oreder_amount));


            holder.sender_address.setText(data.get(i).address);

            // The listener is set again on every bind, so a recycled button acts on the row it
            // currently shows.
            holder.grabBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The grab id is read from data when the button is clicked, using the position
                    // captured at bind time.
                    grab(data.get(i).getGrabId(), i);
                }
            });
            // Loads the order's small thumbnail into the row image.
            ImageLoader.getInstance().displayImage((data.get(i).getThumbnail().getSmall()), holder.orderIv);

            holder.orderIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GradDetailActivity.class);
                    intent.putExtra("id", (data.get(i).order_id));
                    getActivity().startActivity(intent);
                    swicth = 500;
                }
            });
            return view;
        }
    }

    /**
     * Caches a row's child views so that getView avoids repeated findViewById calls on recycled
     * rows.
     */
    private class Viewholder {
        TextView shop_name;
        TextView sender_address;
        ImageView orderIv;
        Button grabBt;
        TextView order_money;

    }


    private TextView send_free;
    private TextView select_shop;
    /**
     * Any message sent to this handler reloads the list through getList, which is subject to the
     * same isRefresh guard.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getList();
        }
    };


    /**
     * Each received broadcast triggers getList, whatever its action.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getList();
        }
    }


}
