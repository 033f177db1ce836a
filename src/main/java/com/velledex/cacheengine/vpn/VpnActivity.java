/*
 * Sets the VPN layout and injects preferences through the application's VpnComponent. It then
 * builds a presenter over a new VpnViewImpl and those preferences, and starts it. onResume
 * forwards to the presenter before the superclass runs. The nested interfaces form the presenter
 * and view contract.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.core.PreferenceApi;

import com.velledex.cacheengine.ComponentProvider;
import com.valsaro.secure.wifi.R;

import javax.inject.Inject;

public class VpnActivity extends Activity {

	private VpnPresenter presenter;

	@Inject
	protected PreferenceApi moboSharedPrefs; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vpn_activity);
		
		VpnComponent component2 = (VpnComponent) ComponentProvider.INSTANCE
				.getComponent(getApplicationContext()).component();
		component2.inject(this);

		// Must follow inject, because moboSharedPrefs is null until then.
		presenter = new VpnPresenterImpl(new VpnViewImpl(this),moboSharedPrefs);
		presenter.start();
	}

	@Override
	public void onResume() {
		presenter.onResume();
		super.onResume();
	}

	public interface VpnPresenter {
		void start();

		void onResume();

		void bindView(View view);

	}

	public interface VpnView {
		void show();

		void setPresenter(VpnPresenter presenter);
	}

}
