package info.syvolix.tvsmbmanager;

import app.nas.NasUiTask;
import app.nas.PairingClient;
import app.nas.ProviderResponse;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * The reconnect job that BootReceiver schedules: asks the companion to run "boot.reconnect" off the
 * main thread. A refusal finishes the job with a retry, so the backoff that BootReceiver set applies.
 */
public final class NasReconnectJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(new NasUiTask(this, params, 4)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    public static void runJob(NasReconnectJob job, JobParameters params) {
        ProviderResponse response = PairingClient.requestAccess(job, "boot.reconnect", true, null);
        if (response.ok) {
            Log.i("TvSmbManager", "Boot reconnect done: " + response.result);
        } else {
            Log.w("TvSmbManager", "Boot reconnect failed: " + response.message);
        }
        job.jobFinished(params, !response.ok);
    }
}
