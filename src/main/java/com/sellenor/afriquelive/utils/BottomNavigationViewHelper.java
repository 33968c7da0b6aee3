/*
 * Forces a Material BottomNavigationView to show every label and turns off shift mode. It does
 * this by setting the private mShiftingMode field of the view's menu view through reflection. When
 * that succeeds and there are fewer than six items, each item view is labelled again and gets its
 * checked state re-applied. A missing field or an access failure is logged, and in that case the
 * item loop does not run.
 */
package com.sellenor.afriquelive.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.lang.reflect.Field;

public class BottomNavigationViewHelper
{
    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView view)
    {
        // Assumes the menu view is the first child of the navigation view; a different child type
        // throws ClassCastException.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

        try
        {
            // Looked up by name on the runtime class; if the library has no such field,
            // NoSuchFieldException is logged and the item loop is skipped.
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            // This if governs the for loop below, so items are only refreshed when there are five
            // or fewer.
            if (menuView.getChildCount() < 6)
            for (int i = 0 ; i < menuView.getChildCount() ; i++)
            {
                BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);
                //  set once again checked value, so view will be updated

                itemView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

                itemView.setChecked(itemView.getItemData().isChecked());
            }
        }
        catch (NoSuchFieldException e)
        {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        }
        catch (IllegalAccessException e)
        {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }

}
