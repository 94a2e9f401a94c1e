/*
 * Shows a rating prompt as a dialog with a custom style, a transparent window background and one
 * tappable layout. Tapping that layout saves the "evaluation" flag in shared preferences and
 * closes the dialog. StartActivity reads this flag to decide whether to offer the prompt again.
 */
package com.nordelor.apps.flashligh.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

//评分
public class FiveStarRating {

    public static void showDialog(final Context context) {
        final Dialog dialog = new AlertDialog.Builder(context, R.style.ivy_cool_dialog).create();
        // The dialog is shown before its window content is replaced, so the inflated layout takes
        // the place of the default alert content.
        dialog.show();

        Window window = dialog.getWindow();
        View view = LayoutInflater.from(context).inflate(R.layout.ivy_cool_five_star_rating, null);
        window.setContentView(view);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        FrameLayout btn_layout = view.findViewById(R.id.ivy_cool_five_star_rating);
        btn_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePreferenceUtil.saveState(context, "evaluation", true);
                dialog.dismiss();
            }
        });
    }
}
