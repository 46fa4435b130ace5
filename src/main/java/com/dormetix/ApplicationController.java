package com.dormetix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Module for open the activity
 */

public class ApplicationController {
    private final static String LOG_TAG = "ApplicationController";

    /**
     * Opens the activity with the given class name and passes param as the "param" extra.
     * Returns false if the class cannot be found.
     */
    public static boolean startActivity( String className, Activity activity, String param) {
        try {
            // Only a missing class is caught here; the class must be an Activity declared in the
            // manifest, or startActivity throws instead of returning false.
            Class<?> activityClass = Class.forName(className);
            Intent activityIntent = new Intent(activity, activityClass);
            // The receiving activity reads this value back under the same "param" key.
            activityIntent.putExtra("param", param);
            activity.startActivity(activityIntent);
            return true;
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
            return false;
        }
    }

}
