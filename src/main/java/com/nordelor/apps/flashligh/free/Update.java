/*
 * Shows an upgrade dialog with a custom layout and a transparent window background. Its text view
 * receives the given message, unless that message is null, in which case it keeps the layout's own
 * text. Tapping the button layout closes the dialog and opens the store page for the app's own
 * package name through Utils.openPlayStore.
 */
package com.nordelor.apps.flashligh.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Update {

    public static void showDialog(final Context context, final String publicity) {
        final Dialog dialog = new AlertDialog.Builder(context, R.style.ivy_cool_dialog).create();
        dialog.show();

        Window window = dialog.getWindow();
        View view = LayoutInflater.from(context).inflate(R.layout.ivy_cool_update, null);
        window.setContentView(view);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView explain = view.findViewById(R.id.ivy_cool_update_publicity);
        FrameLayout btn_layout = view.findViewById(R.id.ivy_cool_update);
        if (publicity != null) {
            explain.setText(publicity);
        }
        btn_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Utils.openPlayStore(context, context.getPackageName());
            }
        });
    }
}
