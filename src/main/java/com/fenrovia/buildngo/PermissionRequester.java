package com.fenrovia.buildngo;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
import permissions.dispatcher.PermissionUtils;

/** Request permission to perform certain tasks.
 * 
 *
 */
final class PermissionRequester
{
    // Permission strings
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE };
    private static final String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

    // Permissions codes
    private static final int REQUEST_LOCATION_PERMISSION = 0;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 2;

	/** Request permission to handle location
	 */
    static void requestLocationPermission(CloudActivity _activity)
    {
        // First check if we already have permission
        if (PermissionUtils.hasSelfPermissions(_activity, locationPermissions))
        {
            // We already have permission, perform the request now.
            _activity.runWithLocationPermission();
        }
        else
        {
        	// Request the permission; call onRequestPermissionsResult() when done
            ActivityCompat.requestPermissions(_activity, locationPermissions, REQUEST_LOCATION_PERMISSION);
        }
    }
    
    static void onRequestPermissionsResult(CloudActivity activity, int requestCode, int[] grantResults)
    {
    	// This is called with the result of a permission request (eg from requestLocationPermission())
    	// Check here if we received that permission then call the required action
        switch( requestCode )
        {
            case REQUEST_LOCATION_PERMISSION:
            {
                // Ignore if a pre-23 target lacks the permissions, or if they were not granted
                if (((PermissionUtils.getTargetSdkVersion(activity) < 23) && (!PermissionUtils.hasSelfPermissions(activity, PermissionRequester.locationPermissions)))
                     || (!PermissionUtils.verifyPermissions(grantResults)))
                {
                    // Permission Denied
                    ;
                }
                else
                {
                    // Perform the action safely
                    activity.runWithLocationPermission();                	
                }
                break;
            }

            case REQUEST_CAMERA_PERMISSION:
            {
                // Ignore if a pre-23 target lacks the permissions, or if they were not granted
                if (((PermissionUtils.getTargetSdkVersion(activity) < 23) && (!PermissionUtils.hasSelfPermissions(activity, PermissionRequester.cameraPermissions)))
                     || (!PermissionUtils.verifyPermissions(grantResults)))
                {
                    // Permission Denied
                    ;
                }
                else
                {
                	// Perform the action safely
                    activity.runWithCameraPermission();                	
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION:
            {
                // Ignore if a pre-23 target lacks the permissions, or if they were not granted
                if (((PermissionUtils.getTargetSdkVersion(activity) < 23) && (!PermissionUtils.hasSelfPermissions(activity, PermissionRequester.storagePermissions)))
                     || (!PermissionUtils.verifyPermissions(grantResults)))
                {
                    // Permission Denied
                    ;
                }
                else
                {
                	// Perform the action safely
                    activity.runWithStoragePermission();
                }
                break;
            }

            default:
                break;
        }
    }
    
	/** Request permission to use the camera
	 */
    static void requestCameraPermission(CloudActivity _activity)
    {
        // First check if we already have permission
        if (PermissionUtils.hasSelfPermissions(_activity, cameraPermissions))
        {
            // We already have permission, perform the request now.
            _activity.runWithCameraPermission();
        }
        else
        {
        	// Request the permission; call onRequestPermissionsResult() when done
            ActivityCompat.requestPermissions(_activity, cameraPermissions, REQUEST_CAMERA_PERMISSION);
        }
    }

	/** Request permission to access storage
	 */
    static void requestStoragePermission(CloudActivity _activity)
    {
        // First check if we already have permission
        if (PermissionUtils.hasSelfPermissions(_activity, storagePermissions))
        {
            // We already have permission, perform the request now.
            _activity.runWithStoragePermission();
        }
        else
        {
        	// Request the permission; call onRequestPermissionsResult() when done
            ActivityCompat.requestPermissions(_activity, storagePermissions, REQUEST_STORAGE_PERMISSION);
        }
    }
	
	
}
