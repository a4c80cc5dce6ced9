/*
 * Starts DataSyncIntentService through the receiving Context whenever a broadcast it is registered
 * for arrives. The intent's contents are not read.
 */
package in.melroro.onroute.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.melroro.onroute.service.DataSyncIntentService;

public  class DataSyncServiceStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.d("DSS.R", "hia");
        ctx.startService(new Intent(ctx, DataSyncIntentService.class));
    }
}
