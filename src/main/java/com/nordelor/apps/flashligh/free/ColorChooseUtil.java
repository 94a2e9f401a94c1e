/*
 * Builds and shows the colour dialog from the constructor. Each entry of the ivy_cool_colors array
 * is parsed with Color.parseColor and handed to the listener with true. Cancelling the dialog
 * never calls the listener.
 */
package com.nordelor.apps.flashligh.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

// 颜色选择
public class ColorChooseUtil {

    public ColorChooseUtil(Context context, final IColorChooseListener listener) {
        // The same array serves as both the dialog labels and the colour strings, so each entry
        // must be a form Color.parseColor accepts.
        final String[] colors = context.getResources().getStringArray(R.array.ivy_cool_colors);
        new AlertDialog.Builder(context, R.style.ivy_cool_dialog)
                .setItems(colors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.select(true, Color.parseColor(colors[which]));
                    }
                })
                .show();
    }
}
