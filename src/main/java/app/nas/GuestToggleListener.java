/*
 * Applies a change to the guest switch in the background. The new checked state goes into a Bundle
 * under "guestEnabled", and NasUiTask kind 0 runs it on the activity's executor.
 */
package app.nas;

import android.os.Bundle;
import android.widget.CompoundButton;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

public final class GuestToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;

    public GuestToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        MainActivity activity = this.activity;
        // pending is tested first, so while it is set beginBusy is never called and the change is
        // dropped.
        if (activity.pending || !activity.beginBusy(R.string.tv_applying)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("guestEnabled", checked);
        activity.executor.execute(new NasUiTask(activity, bundle, 0));
    }
}
