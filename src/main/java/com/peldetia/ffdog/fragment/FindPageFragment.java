/*
 * Shows the shops near the user's current location and opens a shop page when a row is tapped. The
 * coordinates are read from the session's map location in onCreate and checked again each time the
 * fragment becomes visible. A changed position starts a new query through getNearbyShop, and its
 * callback refills the adapter. The fragment also registers itself with MainActivity as the
 * current fragment when its view is created and whenever it is shown.
 */
package com.peldetia.ffdog.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.MainActivity;
import com.peldetia.ffdog.R;
import com.peldetia.ffdog.ShopActivity;
import com.peldetia.ffdog.adapter.FindListViewAdapter;
import com.peldetia.ffdog.sdk.Supplier;

import java.util.List;

public class FindPageFragment extends Fragment {

    /**
     * One instance is created when the class loads and is returned by getInstance, so callers
     * share its adapter and stored coordinates.
     */
    private static FindPageFragment instance = new FindPageFragment();
    private FindListViewAdapter mfindAdapter;
    /**
     * These are the coordinates of the last query; both stay 0.0 if the session had no location
     * when onCreate ran.
     */
    private double longitude;
    private double latiude;

    public static FindPageFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mfindAdapter = new FindListViewAdapter(getActivity());
        // Without this null check, the getters below would be called on a missing location.
        if (Session.getInstance().getaMapLocation() != null) {
            longitude = Session.getInstance().getaMapLocation().getLongitude();
            latiude = Session.getInstance().getaMapLocation().getLatitude();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.find_page, container, false);
        ListView find_lv = (ListView) view.findViewById(R.id.find_lv);
        find_lv.setAdapter(mfindAdapter);
        find_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 进入商店页面逻辑
                Supplier s = mfindAdapter.getItem(position);
                // Passes the tapped supplier's id, name and hot value to the shop page as extras
                // under these keys.
                Intent intent = new Intent(getActivity(), ShopActivity.class);
                intent.putExtra("supplier_id", s.getId());
                intent.putExtra("title", s.getName());
                intent.putExtra("hot", s.getHot());
                startActivity(intent);
            }
        });

        // A query runs each time the view is created, using whatever coordinates are stored,
        // including 0.0,0.0 when no location was available.
        getNearbyShop();
        MainActivity.setmCurrentFragment(this);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AMapLocation aMapLocation = Session.getInstance().getaMapLocation();
        if (!hidden) {
            MainActivity.setmCurrentFragment(this);
        }
        // 有位置信息,且与原记录不同
        if (!hidden && aMapLocation != null && (longitude != aMapLocation.getLongitude() || latiude != aMapLocation.getLatitude())) {
            longitude = aMapLocation.getLongitude();
            latiude = aMapLocation.getLatitude();
            getNearbyShop();
        }

    }

    private void getNearbyShop() {
        Supplier.findByLocal(latiude, longitude, new BctClientCallback() {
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
                // The old rows are cleared before the size check, so an empty result still removes
                // them and then shows the toast.
                mfindAdapter.clean();
                List<Supplier> items = (List<Supplier>) content;

                if (items.size() == 0) {
                    Toast.makeText(getActivity(), "未发现附近商店", Toast.LENGTH_LONG).show();
                } else {
                    for (Supplier item : items) {
                        mfindAdapter.addItem(item);
                    }
                    // All rows are added first and the adapter is notified once.
                    mfindAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String content) {
                // On failure the message is shown and the list keeps its old rows.
                Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
