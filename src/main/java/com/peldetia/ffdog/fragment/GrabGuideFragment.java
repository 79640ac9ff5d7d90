/*
 * Shows the delivery sign-up guide inflated from fragment_grab_guide. Its button opens
 * MySendActivity in register mode.
 */
package com.peldetia.ffdog.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldetia.ffdog.MySendActivity;
import com.peldetia.ffdog.R;

/**
 * Grab tab page for a customer who has not set up delivery yet (no bound supplier count). Its
 * button starts the sign-up path: MySendActivity with "isRegister" to choose the shops to
 * deliver for, which goes on to SendMoney for the delivery fee.
 */
public class GrabGuideFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to container itself.
		View view = inflater.inflate(R.layout.fragment_grab_guide, container, false);
		view.findViewById(R.id.register_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MySendActivity.class);
				// MySendActivity reads this boolean extra by the key "isRegister", so the key must
				// match on both sides.
				intent.putExtra("isRegister", true);
				startActivity(intent);
			}
		});
		return view;
	}
}
