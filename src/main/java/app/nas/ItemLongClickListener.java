/*
 * Asks for confirmation before deleting the long-pressed item. Kind 0 shows a NasProfile's SMB URL
 * and, on confirm, hands it to NasDialogListener kind 0; any other kind shows an SmbEntry's name
 * and uses NasDialogListener kind 1. The cancel button has no listener, so it only closes the
 * dialog and deletes nothing.
 */
package app.nas;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.NasBrowserActivity;
import info.syvolix.tvsmbmanager.R;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final Activity activity;
    /**
     * Must be a NasProfile for kind 0 and an SmbEntry for any other kind, or the casts in
     * onLongClick fail.
     */
    public final Object data;

    public ItemLongClickListener(Activity activity, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final boolean onLongClick(View view) {
        Object data = this.data;
        Activity host = this.activity;
        switch (kind) {
            case 0:
                MainActivity main = (MainActivity) host;

                new AlertDialog.Builder(main)
                        .setTitle(R.string.main_delete_title)
                        .setMessage(((NasProfile) data).buildSmbUrl())
                        .setNegativeButton(
                                R.string.common_cancel, null)
                        .setPositiveButton(
                                R.string.main_delete_confirm,
                                new NasDialogListener(main, (NasProfile) data, 0)
                        )
                        .show();
                break;
            default:
                NasBrowserActivity browser = (NasBrowserActivity) host;

                new AlertDialog.Builder(browser)
                        .setTitle(R.string.browser_delete_file_title)
                        .setMessage(((SmbEntry) data).name)
                        .setNegativeButton(
                                R.string.common_cancel, null)
                        .setPositiveButton(
                                R.string.main_delete_confirm,
                                new NasDialogListener(browser, (SmbEntry) data, 1)
                        )
                        .show();

                break;


        }

        // Returning true marks the long press as consumed, so the view does not also fire its
        // click listener.
        return true;
    }
}
