/*
 * Handles a pick from an open-with list. The chosen app receives a copy of the stored intent aimed
 * at its component, plus read access to the URI, and is then started.
 */
package app.nas;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import info.syvolix.tvsmbmanager.NasBrowserActivity;

public final class OpenWithListener implements DialogInterface.OnClickListener
{
    public final NasBrowserActivity browser;
    public final java.util.ArrayList<ResolvedApp> entries;
    public final Intent intent;
    public final Uri uri;

    public OpenWithListener (NasBrowserActivity browser, java.util.ArrayList<ResolvedApp> entries, Intent intent, Uri uri)
    {
        this.browser = browser;
        this.entries = entries;
        this.intent = intent;
        this.uri = uri;
    }

    @Override public final void onClick (android.content.DialogInterface dialog, int which)
    {
        Uri w = this.uri;
        NasBrowserActivity b = browser;
        // which is used directly as the list index, so entries must be in the same order as the
        // dialog items.
        ResolvedApp p = this.entries.get(which);
        // The stored intent is copied, so a later pick starts from an unmodified intent.
        Intent req = new Intent(this.intent).setComponent(p.component);

        try
        {
            b.grantUriPermission(p.component.getPackageName(),w,Intent.FLAG_GRANT_READ_URI_PERMISSION);
            b.startActivity(req);
        }
        catch(Exception error)
        {
            // If granting or starting fails, the read grant for the URI is revoked before the
            // error is shown.
            b.revokeUriPermission(w,Intent.FLAG_GRANT_READ_URI_PERMISSION);
            b.showError(error);
        }
    }
}
