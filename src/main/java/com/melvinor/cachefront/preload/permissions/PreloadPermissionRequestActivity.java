/*
 * Supplies the permission request dialog layout to the inherited permission request activity
 * through its layout hook.
 */
package com.melvinor.cachefront.preload.permissions;

import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.valsaro.secure.wifi.R;

public class PreloadPermissionRequestActivity extends PermissionRequestActivity
{
    @Override
    public int getLayoutResId()
    {
        return R.layout.permission_request_dialog;
    }
}
