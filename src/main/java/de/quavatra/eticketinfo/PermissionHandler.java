/*
 * Reports the state of a runtime permission through exactly one PermissionAskListener callback per
 * checkPermission call. Below API 23, or once granted, the result is onPermissionGranted.
 * Otherwise, a rationale hint gives onPermissionPreviouslyDenied. Without one, a per-permission
 * "first time" flag in SharedPreferences chooses onNeedPermission and clears the flag, or else
 * onPermissionDisabled.
 */
package de.quavatra.eticketinfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionHandler{
    public static boolean shouldAskPermission() {
        // Runtime permission checks exist only from Android 6.0 (API 23, M); older versions grant
        // at install.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    private static final String PREFS_FILE_NAME = "firstTimePermission";

    private static boolean shouldAskPermission(Context context, String permission){
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static void checkPermission(Activity context, String permission, PermissionAskListener listener){
        // The application context is used for the permission check and preferences; the rationale
        // check needs the Activity itself.
        Context appContext = context.getApplicationContext();
        if (shouldAskPermission(appContext, permission)){
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)){
                listener.onPermissionPreviouslyDenied();
            }else {
                // First request: the flag is read as true, set to false, then onNeedPermission
                // fires. A later denial that shows no rationale finds false and reports
                // onPermissionDisabled.
                if (isFirstTimeAskingPermission(appContext, permission)){
                    firstTimeAskingPermission(appContext, permission, false);
                    listener.onNeedPermission();
                }else{
                    listener.onPermissionDisabled();
                }
            }
        }else{
            listener.onPermissionGranted();
        }
    }

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime){
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // apply() writes asynchronously; the in-memory value is updated at once, so an immediate
        // isFirstTimeAskingPermission already sees it.
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission){
        // A permission never stored defaults to true, meaning it was never asked.
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getBoolean(permission, true);
    }


    public interface PermissionAskListener {
        /**
         * Callback to ask permission
         */
        void onNeedPermission();

        void onPermissionPreviouslyDenied();

        void onPermissionDisabled();

        void onPermissionGranted();
    }
}
