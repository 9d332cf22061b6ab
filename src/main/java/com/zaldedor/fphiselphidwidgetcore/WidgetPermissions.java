/*
 * Static helpers for Android permissions: they check manifest declarations and the write-settings
 * grant, request camera (and storage) access with code 2000, open the system write-settings
 * screen, and turn a permission answer into an Activity result. CheckWriteSettings chains these
 * steps. Without the write-settings grant it only opens the settings screen; otherwise it issues
 * the runtime request, whose answer onRequestPermissionsResultMod turns into a result Intent
 * before finishing the activity.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class WidgetPermissions 
{
	/**
	 * Outcome placed in the result Intent under the key permission; as an enum it travels as a
	 * Serializable extra.
	 */
	public enum PermissionResult 
	{
		Granted(0),
		Camera_Denied(1),
		Settings_Denied(2);
		private int _value;

		private PermissionResult(int value) 
		{
			_value = value;
		}
	};
	
	public static boolean checkCameraPermission(Context context)
	{
		return hasPermission(context, Manifest.permission.CAMERA);
	}
	
	public static boolean hasPermission(Context context, String permissionType)
	{
    	try
    	{
    		
    		// Reads the permissions the package declares in its manifest, so true means the
    		// permission is requested by the app, not that the user has granted it.
    		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
    		String[] requestedPermissions = packageInfo.requestedPermissions;
    		if(requestedPermissions != null)
    		{
    			for (String string : requestedPermissions) 
    			{
					if(string.equals(permissionType))
						return true;
				}
	    	}
    	}
    	catch(Exception ex)
    	{
    		// Any failure here, such as a package lookup error, is logged and yields false.
    		ex.printStackTrace();
    	}
    	return false;
	}
	public static void launchWriteSettingsPermission(Activity activity) 
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try
        {
        	// Uses request code 1; if no activity handles the intent, the exception is swallowed
        	// and nothing else happens.
        	activity.startActivityForResult(intent, 1);
            

        }
        catch(Exception ex)
        {
        	//Intent not launched
        }
	}
		
	public static void onRequestPermissionsResultMod(Activity activity,int requestCode,  String permissions[], int[] grantResults)
    {
        for (int i = 0; i < permissions.length; i++)
        {
            // -1 is PackageManager.PERMISSION_DENIED; a denied WRITE_SETTINGS entry maps to
            // Settings_Denied and any other denial maps to Camera_Denied.
            if(grantResults[i] == -1)
            {
                PermissionResult permissionResult = PermissionResult.Camera_Denied;
                if(permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_SETTINGS))
                {
                    permissionResult = PermissionResult.Settings_Denied;
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("permission", permissionResult);

                activity.setResult(Activity.RESULT_CANCELED, resultIntent);

                // Each entry, granted or denied, sets a result and finishes the activity; an empty
                // permissions array leaves the activity running.
                activity.finish();
            }
            else
            {
                Intent resultIntent = new Intent();
                PermissionResult permissionResult = PermissionResult.Granted;
                resultIntent.putExtra("permission", permissionResult);

                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            }
        }



    }

	public static boolean checkWriteSettingsPermission(Context context) 
	{
		// Reports whether the user has allowed writing system settings, a grant made in the
		// settings screen rather than through the runtime dialog.
		return Settings.System.canWrite(context);
	} 
	
	
	/**
	 * localContext must be an Activity or the cast throws. Camera is requested unconditionally
	 * with code 2000. Storage is added to that same request only when not yet granted.
	 */
	public static void CheckPermissions(Context localContext)
	{
		List<String> permissionsNeeded = new ArrayList<String>();
	    permissionsNeeded.add(Manifest.permission.CAMERA);
		if(ContextCompat.checkSelfPermission(localContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	    String[] permissionsList = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
	    ((Activity)localContext).requestPermissions(permissionsList, 2000);	    
	    
	}
	
	public static void CheckPermissionsActivity(Activity localActivity)
	{
		List<String> permissionsNeeded = new ArrayList<String>();
	    permissionsNeeded.add(Manifest.permission.CAMERA);
		String[] permissionsList = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
		// Shares request code 2000 with CheckPermissions, so the result handler cannot tell the
		// two requests apart.
		localActivity.requestPermissions(permissionsList, 2000);
	}

	public static void CheckWriteSettings (Activity localActivity)
	{
		boolean hasEnabledWriteSettings = WidgetPermissions.checkWriteSettingsPermission(localActivity);
		
		if(!hasEnabledWriteSettings)
			launchWriteSettingsPermission(localActivity);
		else
		{
			WidgetPermissions.CheckPermissions(localActivity);
		}
		
	}
	
}
