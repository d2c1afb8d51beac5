package info.syvolix.tvsmbmanager;

import app.nas.PairingClient;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Schedules the reconnect job after boot.
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TvSmbManager", "Boot event received: " + intent.getAction());
        // Reconnect only when pairing allows it.
        if (!PairingClient.isAuthorized(context, "boot.reconnect")) {
            Log.w("TvSmbManager", "Boot reconnect blocked: EXAMPLECORP pairing unavailable");
            return;
        }
        // Scheduling again with the same job id replaces the pending job. It needs any network,
        // survives reboots and retries with exponential backoff starting at 15 s.
        JobInfo jobInfo = new JobInfo.Builder(4105, new ComponentName(context, NasReconnectJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setBackoffCriteria(15000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        context.getSystemService(JobScheduler.class).schedule(jobInfo);
    }
}
