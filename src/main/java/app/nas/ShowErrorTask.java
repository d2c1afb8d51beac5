/*
 * Runnable that hands a stored exception to the browser's showError, whatever its mode.
 * BrowserTask posts it through runOnUiThread when listing fails, so the error is shown on the UI
 * thread.
 */
package app.nas;

import info.syvolix.tvsmbmanager.NasBrowserActivity;

public final class ShowErrorTask implements Runnable
{
    public final int mode;
    public final NasBrowserActivity browser;
    public final Exception error;

    public ShowErrorTask (NasBrowserActivity browser, Exception error, int mode)
    {
        this.mode = mode;
        this.browser = browser;
        this.error = error;
    }

    @Override public final void run ()
    {
        Exception e = this.error;
        NasBrowserActivity b = this.browser;
        switch(mode)
        {
            case 0:
            {
                b.showError(e);
                break;
            }
            default:
            {
                b.showError(e);
                break;
            }
        }
    }
}
