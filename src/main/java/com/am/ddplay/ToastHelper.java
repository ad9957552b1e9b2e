package com.am.ddplay;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows a long toast centred on the screen.
 */
/* package */ class ToastHelper
{
    /* package */ static void showCenter(Context oContext, String sText)
    {
        Toast oToast = Toast.makeText(oContext, sText, Toast.LENGTH_LONG);
        oToast.setGravity(Gravity.CENTER, 0, 0);
        oToast.show();
    }
}
