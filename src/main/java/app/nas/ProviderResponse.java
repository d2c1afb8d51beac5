/*
 * Immutable result of a pairing provider call: the success flag, message, result text and reply
 * bundle. Null inputs are replaced by empty values.
 */
package app.nas;

import android.os.Bundle;

public final class ProviderResponse
{
    public final boolean ok;
    public final String message;
    public final String result;
    public final Bundle extras;
    public final String errorCode;
    public final String errorStage;
    public final String safeDetail;

    public ProviderResponse (String message, boolean ok)
    {
        this(ok,message,"",Bundle.EMPTY);
    }

    public ProviderResponse (boolean ok, String message, String result, Bundle extras)
    {
        this.ok=ok;
        this.message=message==null?"":message;
        this.result=result==null?"":result;
        this.extras=extras==null?Bundle.EMPTY:extras;
        // errorCode, errorStage and safeDetail default to "" when the bundle lacks them. The
        // two-argument constructor uses Bundle.EMPTY, so all three are empty there.
        this.errorCode=this.extras.getString("errorCode","");
        this.errorStage=this.extras.getString("errorStage","");
        this.safeDetail=this.extras.getString("safeDetail","");
        this.extras.getBoolean("transient",false);
    }
}
