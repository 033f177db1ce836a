/*
 * Shows the VPN prompt layout and, in VPN connection mode, asks VpnCacheFrontActivity to check VPN
 * permission when the activity resumes. The showVpnDialog flag links the lifecycle steps:
 * onActivityResult stores whether another check is wanted, onPause sets it back to true, and
 * onResume checks only while it is true. Injection in onCreate must run before isVpn is computed,
 * because that reads clientContext.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import client.ClientContext;
import client.ConnectionMode;
import app.core.PreferenceApi;
import app.resources3.LayoutRes;

import org.slf4j.Logger;

public class VpnPromptActivity extends Activity{

	private final static Logger LOGGER = MoboLogger
			.INSTANCE
			.getLogger(VpnPromptActivity.class.getSimpleName());
	
	@Inject
	protected ClientContext clientContext;
	
	@Inject
	protected PreferenceApi moboSharedPrefs;
	
	@Inject
	protected CacheService2 serviceManagerState;
	
	/**
	 * Captured once in onCreate, so a later change of connection mode is only seen after the
	 * activity is recreated.
	 */
	private boolean isVpn = false;

	@Override
	   public void onActivityResult(final int requestCode, final int resultCode,
	           final Intent intent) {
	   	

	    LOGGER.warn("resultCode: " + resultCode);
	    
	    

	    // Android delivers the result before onResume. A false value returned here therefore skips
	    // the check on that resume, and the next onPause resets it.
	    showVpnDialog =	VpnCacheFrontActivity
			        		.onActivityResultImpl(
			        				requestCode,
			        				resultCode,
			        				intent,
			        				this,
			        				moboSharedPrefs);
		
		        
	        	
		}
	   /**
	    * Starts as true so the first resume performs the check.
	    */
	   private boolean showVpnDialog = true; // default is true so it shows the dialog

	   @Override
	   public void onCreate(Bundle state)
		   {
		   super.onCreate(state);
		   setContentView(LayoutRes.vpn_prompt_activity);
		   
		   ComponentProvider
			   .INSTANCE
			   .getComponent(getApplicationContext())
			   .inject(this);
		   
		   // Reads the injected clientContext, so it has to follow the injection above.
		   isVpn = clientContext.getConnectionMode() == ConnectionMode.VPN;
		   }
 
	

	   
	   
 
	   @Override
	   public void onDestroy() {
	      super.onDestroy();
	   }
	   @Override
	   public void onPause() {
		   LOGGER.warn("onPause()");
		   // Re-arms the check for the next resume unless an activity result arrives in between.
		   showVpnDialog = true;
	      super.onPause();
				}
	   @Override
	   public void onResume() {
		   LOGGER.warn("onResume()");
	      /** check for vpn mode */
			if(isVpn)
				{
				clientContext.refresh();
				
				if(showVpnDialog)
					{
				
					
					Intent intent = getIntent();
					// Defaults to false when the launching intent has no force_check_vpn extra.
					boolean forceCheckVpn = intent.getBooleanExtra("force_check_vpn", false);
					
					VpnCacheFrontActivity
						.checkVpn(
								this,
								moboSharedPrefs,
								forceCheckVpn);		
						
					}
		} 
	      
	      super.onResume();
		}
	
}
