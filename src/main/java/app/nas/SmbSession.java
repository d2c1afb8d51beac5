/*
 * Holds one remote entry shared by the descriptors opened on it. The profile, relative path, name
 * and size are copied from the SmbEntry at creation. refCount is decremented by each
 * SmbReadCallback release. expiryMillis is fixed at 1800000 ms, which is 30 minutes, after
 * construction.
 */
package app.nas;

import java.util.concurrent.atomic.AtomicInteger;

public final class SmbSession {

    public final NasProfile config;

    public final String path;

    public final String name;

    public final String mimeType;

    public final long size;

    public final long expiryMillis;

    public final AtomicInteger refCount = new AtomicInteger();

    public SmbSession(NasProfile config, SmbEntry entry, String mimeType) {
        this.config = config;
        this.path = entry.path;
        this.name = entry.name;
        this.mimeType = mimeType;
        this.size = entry.size;
        this.expiryMillis = System.currentTimeMillis() + 1800000L;
    }
}
