/*
 * Asks a content provider in a peer app to authorize named operations. requestAccess first checks
 * that this app and the peer each have exactly one signing certificate whose SHA-256 matches a
 * fixed value. It then calls the provider's "authorize" method with a fresh nonce and timestamp
 * and validates the reply. When asked, it also calls "execute" with the returned session and
 * capability. isAuthorized runs only the authorize step and remembers one success per operation in
 * shared static fields. Every failure, thrown or refused, comes back as a ProviderResponse with ok
 * false, never as an exception.
 */
package app.nas;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import info.syvolix.tvsmbmanager.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class PairingClient
{
    private static final String PEER_PACKAGE="info.syvolix.steshmodifier";
    private static final String PEER_SIGNATURE="A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";
    private static final String SELF_SIGNATURE="B0BACEC4580984D8C9293A327E1BBB95581226C83D7B21C8E9C6DE368B95E7D3";
    private static final int CONTRACT=1;
    /**
     * How long isAuthorized reuses a success, in elapsedRealtime milliseconds.
     */
    private static final long DEADLINE_MS=10_000L;
    /**
     * Widest gap allowed between the request timestamp and the expiry a reply states.
     */
    private static final long TOKEN_SKEW_MS=30_000L;
    public static final Uri pairingUri=Uri.parse("content://info.syvolix.steshmodifier.pairing");
    /**
     * Shared generator for the per-request nonces.
     */
    public static final SecureRandom random=new SecureRandom();
    /**
     * elapsedRealtime instant until which authorizedOperation counts as authorized; it is 0 until
     * the first success.
     */
    public static volatile long authorizedUntil;
    /**
     * The operation of the last successful authorization; only that operation reuses the deadline.
     */
    public static volatile String authorizedOperation;

    public static boolean isAuthorized(Context context,String operation)
    {
        // Within 10 s of a success, no provider call is made for the same operation; any other
        // operation asks the provider. elapsedRealtime is not affected by wall-clock changes.
        if(operation.equals(authorizedOperation)&&android.os.SystemClock.elapsedRealtime()<authorizedUntil)return true;
        // With includeExecute false, requestAccess returns right after validating the token, so
        // only "authorize" reaches the provider.
        ProviderResponse response=requestAccess(context,operation,false,null);
        if(response.ok)
        {
            authorizedOperation=operation;
            authorizedUntil=android.os.SystemClock.elapsedRealtime()+DEADLINE_MS;
        }
        return response.ok;
    }

    public static ProviderResponse requestAccess(Context context,String operation,boolean includeExecute,Bundle executeExtras)
    {
        try
        {
            PackageManager packageManager=context.getPackageManager();
            if(!hasSignature(packageManager,context.getPackageName(),SELF_SIGNATURE))
            {
                return new ProviderResponse(context.getString(R.string.nas_pairing_self_invalid),false);
            }

            // The lookup also finds a disabled provider. Readiness then needs it to be exported,
            // to belong to the peer package and to pass the peer signature check.
            ProviderInfo provider=packageManager.resolveContentProvider(pairingUri.getAuthority(),PackageManager.MATCH_DISABLED_COMPONENTS);
            boolean providerReady=provider!=null&&provider.exported&&PEER_PACKAGE.equals(provider.packageName)&&hasSignature(packageManager,PEER_PACKAGE,PEER_SIGNATURE);
            if(!providerReady)
            {
                return new ProviderResponse(context.getString(R.string.nas_pairing_self_invalid),false);
            }

            // A fresh 32-byte nonce and the issue time let isValidResponse tie the reply to this
            // request and bound its expiry.
            byte[] nonce=new byte[32];
            random.nextBytes(nonce);
            long issued=System.currentTimeMillis();
            Bundle authorizeRequest=new Bundle();
            authorizeRequest.putInt("contractVersion",CONTRACT);
            authorizeRequest.putString("operation",operation);
            authorizeRequest.putByteArray("nonce",nonce);
            authorizeRequest.putLong("timestamp",issued);
            Bundle token=context.getContentResolver().call(pairingUri,"authorize",null,authorizeRequest);
            if(!isValidResponse(token,nonce,issued))
            {
                // A null reply gets the peer-invalid text. An invalid non-null reply supplies its
                // own reason, or falls back to the response-invalid text.
                String reason=token==null?context.getString(R.string.nas_pairing_peer_invalid):token.getString("reason",context.getString(R.string.nas_pairing_response_invalid));
                return new ProviderResponse(reason,false);
            }
            // Callers that only need authorization get ok with an empty message and empty extras.
            if(!includeExecute)return new ProviderResponse("",true);

            Bundle executeRequest=new Bundle();
            // Caller extras go in first, so the contract fields written after them replace any
            // keys with the same names.
            if(executeExtras!=null)executeRequest.putAll(executeExtras);
            executeRequest.putInt("contractVersion",CONTRACT);
            executeRequest.putString("operation",operation);
            executeRequest.putString("requestId",java.util.UUID.randomUUID().toString());
            executeRequest.putString("session",token.getString("session"));
            executeRequest.putByteArray("capability",token.getByteArray("capability"));
            Bundle result=context.getContentResolver().call(pairingUri,"execute",null,executeRequest);
            // A null result, or one without allowed set to true, is a denial. The result bundle
            // still becomes the extras, so its error fields reach the response.
            if(result==null||!result.getBoolean("allowed",false))
            {
                String reason=result==null?context.getString(R.string.nas_pairing_execute_denied):result.getString("reason",context.getString(R.string.nas_pairing_token_rejected));
                return new ProviderResponse(false,reason,"",result==null?Bundle.EMPTY:result);
            }
            return new ProviderResponse(true,"",result.getString("result",""),result);
        }
        catch(Exception error)
        {
            // For example, a package that is not installed makes getPackageInfo throw
            // NameNotFoundException, which ends here as a failed response with the class name and
            // message.
            return new ProviderResponse(error.getClass().getSimpleName()+": "+error.getMessage(),false);
        }
    }

    public static boolean isValidResponse(Bundle response,byte[] nonce,long issued)
    {
        // A reply passes only if it has allowed true, echoes the nonce, states a valid expiry and
        // the same contract version, and has moduleVersion at least 136. It also needs a non-empty
        // session and a 32-byte capability and installIdHash.
        if(response==null||!response.getBoolean("allowed",false))return false;
        if(!java.util.Arrays.equals(nonce,response.getByteArray("nonce")))return false;
        long expiry=response.getLong("expiry",0L);
        // For example, with issued 1_000_000, expiries 1_000_001 through 1_030_000 pass, while
        // 1_000_000 or 1_030_001 fail.
        if(expiry<=issued||expiry>issued+TOKEN_SKEW_MS)return false;
        if(response.getInt("contractVersion",0)!=CONTRACT)return false;
        if(response.getInt("moduleVersion",0)<136)return false;
        String session=response.getString("session");
        byte[] capability=response.getByteArray("capability");
        byte[] installHash=response.getByteArray("installIdHash");
        return session!=null&&!session.isEmpty()&&capability!=null&&capability.length==32&&installHash!=null&&installHash.length==32;
    }

    public static boolean hasSignature(PackageManager packageManager,String packageName,String expected)
            throws PackageManager.NameNotFoundException,NoSuchAlgorithmException
    {
        PackageInfo packageInfo=packageManager.getPackageInfo(packageName,PackageManager.GET_SIGNING_CERTIFICATES);
        Signature[] signatures=packageInfo.signingInfo==null?null:packageInfo.signingInfo.getApkContentsSigners();
        // No signer, several signers or missing signingInfo all fail the check.
        if(signatures==null||signatures.length!=1)return false;
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        byte[] hash=digest.digest(signatures[0].toByteArray());
        StringBuilder value=new StringBuilder(hash.length*2);
        // %02X prints each byte as two uppercase digits of its unsigned value, giving 64
        // characters that must equal expected exactly, case included.
        for(byte item:hash)value.append(String.format(java.util.Locale.US,"%02X",item));
        return expected.equals(value.toString());
    }
}
