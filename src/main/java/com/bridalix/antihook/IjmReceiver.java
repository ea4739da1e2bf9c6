/*
 * Receives the detection broadcast built by IjmStart.MSend. It either hands the attack type to the
 * app's callback or opens IjmActivity with both extras.
 */
package com.bridalix.antihook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IjmReceiver extends BroadcastReceiver {
    /**
     * A null callback selects the built-in warning activity instead.
     */
    private IjmStart.CallBack callBack = null;

    public IjmReceiver(IjmStart.CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents whose token differs from the random one generated in IjmStart are dropped before
        // any extra is read.
        if (!IjmStart.BROADCAST_TOKEN.equals(intent.getStringExtra(IjmStart.EXTRA_TOKEN))) {
            return;
        }
        String apkpath = intent.getExtras().getString("apkpath");
        String attacktype = intent.getExtras().getString("attacktype");
        if (callBack!=null) {
            callBack.callback(attacktype);
        } else {
            Intent activityIntent = new Intent(context, IjmActivity.class);
            activityIntent.putExtra("apkpath", apkpath);
            activityIntent.putExtra("attacktype", attacktype);
            // NEW_TASK is required because the start comes from a receiver's context rather than
            // an activity.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }
    }
}
