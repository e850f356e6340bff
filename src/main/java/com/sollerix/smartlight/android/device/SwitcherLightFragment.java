/*
 * Shows the on/off light screen by inflating fragment_switcher_light; all other behavior is
 * inherited from BaseDeviceControlFragment.
 */
package com.sollerix.smartlight.android.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Welrerio.smartlight.R;

public class SwitcherLightFragment extends BaseDeviceControlFragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_switcher_light, null);
	}
}
