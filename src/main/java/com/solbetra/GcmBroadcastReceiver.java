/*
 * Handles a broadcast by building a ComponentName for GcmIntentService in this app's package. Any
 * exception raised while doing so is reported through ATOL.HandleError.
 */
package com.solbetra;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver extends BroadcastReceiver  {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Component for GcmIntentService; it is not used further.
            ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        }catch (Exception e) {
            ATOL.HandleError(e,"");
        }

    }
}
