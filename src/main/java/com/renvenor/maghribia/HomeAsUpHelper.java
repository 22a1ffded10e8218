/*
 * Decides once whether an activity should show home-as-up, then caches that answer. The answer is
 * true when the string is not "none" or the activity has a parent activity name. Later calls
 * return the first answer whatever arguments they pass.
 */
package com.renvenor.maghribia;

import android.app.Activity;

public final class HomeAsUpHelper
{
    private boolean homeAsUp;
    private boolean homeAsUpChecked;

    public HomeAsUpHelper()
    {
    }

    public final boolean shouldUseHomeAsUp(Activity activity, String s)
    {
        if (!homeAsUpChecked)
        {
            boolean useHomeAsUp;
            // For example, s = "none" with no parent name gives false; a null s gives true,
            // because "none".equals(null) is false.
            if (!"none".equals(s) || ActionBarHelper.getParentActivityName(activity) != null)
                useHomeAsUp = true;
            else
                useHomeAsUp = false;
            homeAsUp = useHomeAsUp;
            homeAsUpChecked = true;
        }
        return homeAsUp;
    }
}
