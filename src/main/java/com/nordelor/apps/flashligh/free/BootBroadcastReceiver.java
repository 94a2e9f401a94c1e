/*
 * Receives broadcasts but takes no action, since onReceive has an empty body.
 */
package com.nordelor.apps.flashligh.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//开机启动广播接收者.
public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
