/*
 * Runnable that either reloads the browser's listing or lists the current SMB directory and posts
 * the outcome back to the UI thread. Mode 0 reloads the listing; any other mode lists the
 * directory.
 */
package app.nas;

import info.syvolix.tvsmbmanager.NasBrowserActivity;

public final class BrowserTask implements Runnable
{
    public final int mode;
    public final NasBrowserActivity browser;

    public BrowserTask (NasBrowserActivity browser, int mode)
    {
        this.mode = mode;
        this.browser = browser;
    }

    @Override public final void run ()
    {
        NasBrowserActivity b = this.browser;
        switch(mode)
        {
            case 0:
            {
                b.loadListing();
                break;
            }
            default:
            {
                try
                {
                    // Lists the folder at the path held when this runs. A failure goes to
                    // ShowErrorTask and NasUiTask is never posted.
                    java.util.ArrayList<SmbEntry> entries=SmbUtils.listDirectory(b.profile,b.currentPath);

                    b.runOnUiThread(new NasUiTask(b,entries,3));
                }
                catch(Exception error)
                {
                    b.runOnUiThread(new ShowErrorTask(b,error,2));
                }

                break;
            }
        }
    }
}
