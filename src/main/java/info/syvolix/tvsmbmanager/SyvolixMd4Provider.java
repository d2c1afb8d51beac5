package info.syvolix.tvsmbmanager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;

/**
 * The provider that jcifs-ng asks for MD4 (NTLM) and AESCMAC (SMB3 signing). BouncyCastle's classes do
 * the work.
 */
public final class SyvolixMd4Provider extends Provider {
    // RFC 1320, appendix A.5: MD4("abc").
    private static final String KNOWN_ANSWER = "a448017aaf21d8525fc10ae87aa6729d";

    public SyvolixMd4Provider() {
        super("SyvolixMd4", "1.0", "MD4 and AESCMAC for SMB");
        put("MessageDigest.MD4", "org.bouncycastle.jcajce.provider.digest.MD4$Digest");
        put("Mac.AESCMAC", "org.bouncycastle.jcajce.provider.symmetric.AES$AESCMAC");
    }

    /**
     * Digests the RFC 1320 test vector "abc" through this provider and throws when the digest differs.
     */
    public void verifyKnownAnswer() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("MD4", this).digest("abc".getBytes(StandardCharsets.US_ASCII));
        StringBuilder hex = new StringBuilder();
        for (byte item : digest) hex.append(String.format("%02x", item));
        if (!KNOWN_ANSWER.equals(hex.toString())) {
            throw new GeneralSecurityException("MD4 known answer test failed: " + hex);
        }
    }
}
