/*
 * Activity that asks the user for one runtime permission named in its launch intent and finishes
 * once Android reports the result. onCreate reads the permission and request code from the intent
 * and restores the requestStarted flag. onResume either requests at once or first shows a
 * configured rationale dialog, and requestPermission sets the flag. onSaveInstanceState keeps the
 * flag across recreation, so a recreated activity does not raise the system prompt a second time.
 */
package com.velledex.cacheengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.PermissionRequestDialogConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.resources3.LayoutRes;
import androidx.core.app.ActivityCompat;

public class SimplePermissionRequestActivity extends Activity
{
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(SimplePermissionRequestActivity.class.getSimpleName());
	
	/**
	 * Both values come from the intent extras. requestId defaults to 0 when absent and is the
	 * request code Android echoes back to onRequestPermissionsResult.
	 */
	public String 	permission;
	public int		requestId;
	
	/**
	 * True once requestPermission has been called; it is saved and restored through the instance
	 * state bundle.
	 */
	private boolean	requestStarted;
	
	public void requestPermission()
	{
    	logger.warn("WIFIBOOSTSCAN: user enabled");
    	requestStarted = true;
    	ActivityCompat.requestPermissions(this, new String [] { permission },requestId);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.permission_request_dialog);
        
        Intent intent       = getIntent();
        permission          = intent.getStringExtra("permission");
        requestId           = intent.getIntExtra("requestId", 0);
        // Without saved state, as on a fresh launch, the flag keeps its default of false.
        if (savedInstanceState != null)
            requestStarted  = savedInstanceState.getBoolean("requestStarted", false);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("requestStarted", requestStarted);
    }
    
    @Override
    public void onRequestPermissionsResult(	int requestCode,
											String [] permissions,
											int[] grantResults)
    {
		logger.warn("onRequestPermissionsResult: requestCode={}, permissions={}, grantResults={}",
									requestCode,
									org.apache.commons.lang3.ArrayUtils.toString(permissions),
									org.apache.commons.lang3.ArrayUtils.toString(grantResults));
        // The result is only logged; the activity finishes whether the permission was granted or
        // denied.
        finish();
    }
    
    @Override
	public void onResume()
	{
		// This runs on every resume, but the request goes out only once; returning from the
		// system prompt does not start it again.
		super.onResume();
		
		// With no permission extra, nothing is requested and the activity stays open.
		if(permission != null && !requestStarted)
		{
			PermissionRequestDialogConfig config =
					MoboConfigInstance.get().getGlobal().getPermissionRequestDialogConfig(permission);
			
			// Android returns true here once the user has denied the permission before without
			// asking not to be asked again; only then is the rationale dialog considered.
			boolean showdialog =
					ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

			// A first-time request, or a permission that has no dialog config, goes straight to
			// the system prompt.
			if(!showdialog || (config == null))
				requestPermission();
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
		        // The dialog has only an OK button, and pressing it starts the request. Cancelling
		        // the dialog finishes the activity.
		        builder.setTitle(config.getPermissionRequestDialogTitle())
		               .setMessage(config.getPermissionRequestDialogRationale())
		               .setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()), new DialogInterface.OnClickListener()
					   {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                requestPermission();
                            }
                        });
		               
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});
				builder.create().show();
			}
		}
	}
}
