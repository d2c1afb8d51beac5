/*
 * Handles the browser's navigation buttons. Mode 0 goes up one folder, or closes the activity when
 * the path is already empty (the share root). Any other mode opens a dialog for a new folder name.
 * Its save button is handled by NasDialogListener in mode 2.
 */
package app.nas;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import info.syvolix.tvsmbmanager.NasBrowserActivity;
import info.syvolix.tvsmbmanager.R;

public final class NavigationClickListener implements View.OnClickListener
{
    public final int mode;
    public final NasBrowserActivity browser;

    public NavigationClickListener (NasBrowserActivity browser, int mode)
    {
        this.mode = mode;
        this.browser = browser;
    }

    @Override public final void onClick (android.view.View view)
    {
        NasBrowserActivity b = this.browser;
        switch(mode)
        {
            case 0:
            {
                if(b.currentPath.isEmpty())
                {
                    b.finish();
                }
                else
                {
                    // Trailing slashes are stripped first, so the last slash found separates the
                    // parent. For example, "a/b/" becomes "a/b", the slash is at 1 and the new
                    // path is "a/". "a/" has no slash left, so the path becomes "".
                    String p = b.currentPath.replaceAll("/+$","");
                    int slash = p.lastIndexOf('/');
                    b.currentPath = slash >= 0?p.substring(0,slash+1): "";
                    b.loadListing();
                }

                break;
            }
            default:
            {
                TextView input = new EditText(b);
                input.setHint(R.string.nas_folder);
                input.setSingleLine(true);
                new AlertDialog.Builder(b).setTitle(R.string.nas_create).setView(input).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.save,new NasDialogListener(b,input,2)).show();
                break;
            }
        }
    }
}
