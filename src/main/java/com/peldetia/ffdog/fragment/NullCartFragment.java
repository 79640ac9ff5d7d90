/*
 * Shows the empty-cart page, whose button switches to the shared HomePagerFragment and checks the
 * home button in the activity's bar.
 */
package com.peldetia.ffdog.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.peldetia.ffdog.MainActivity;
import com.peldetia.ffdog.R;

public class NullCartFragment extends Fragment{

    private static NullCartFragment instance = new NullCartFragment();

    public static NullCartFragment getInstance() {
        return instance;
    }
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cartpager_null, container, false);
       
        // Looked up in the activity's layout and kept final for the click listener.
        final RadioButton home_btn = (RadioButton) getActivity().findViewById(R.id.home);
        Button goShop_btn = (Button)view.findViewById(R.id.goShop_btn);
        goShop_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching leaves the bar out of step until the home button is checked next.
                switchFragment(NullCartFragment.this,HomePagerFragment.getInstance());
                home_btn.setChecked(true);
            }
        });
        MainActivity.setmCurrentFragment(this);
        return view;
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden){
            // The page reclaims MainActivity's current-fragment slot each time it is shown again.
            MainActivity.setmCurrentFragment(this);
        }
        super.onHiddenChanged(hidden);
    }
    /**
     * Does nothing when either fragment is null or both are the same; to is added to main_ll once,
     * then only shown.
     */
    public void switchFragment(Fragment from, Fragment to) {
        if (from!=null && to!= null && from != to) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (!to.isAdded()) {
                transaction.hide(from).add(R.id.main_ll, to).commit();
            } else {
                transaction.hide(from).show(to).commit();
            }
            MainActivity.setmCurrentFragment(to);
        }
    }
}
