/*
 * Looks up a display title for one of the app's activities, chosen by its position in the
 * activity_000_classes string array. It falls back to the application's own label when the index
 * is out of range or the activity can't be found.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at that index of activity_000_classes, or the app's label for -1.
     */
    static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                // Names in the array are taken relative to the package, so "Main" becomes the
                // package name plus ".Main".
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
