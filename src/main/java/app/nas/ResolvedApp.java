/*
 * Immutable pair of an app component and its display label, used as one open-with choice.
 */
package app.nas;

import android.content.ComponentName;

public final class ResolvedApp
{
    public final ComponentName component;
    public final String label;

    public ResolvedApp (ComponentName component, String label)
    {
        this.component = component;
        this.label = label;
    }
}
