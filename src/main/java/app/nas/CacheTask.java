/*
 * Runs deferred cleanup posted to CacheFileProvider.CLEANUP. Kind 0 passes the String payload to
 * cleanupSession. Any other kind treats the payload as an SmbSession and removes it from SESSIONS
 * only if its refCount is still zero when the task runs, so a session referenced again during the
 * delay survives.
 */
package app.nas;

import info.syvolix.tvsmbmanager.CacheFileProvider;

public final class CacheTask implements Runnable {

    public final int kind;

    public final Object payload;

    public CacheTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CacheFileProvider.cleanupSession((String) payload);
                break;
            default:
                SmbSession session = (SmbSession) payload;
                if (session.refCount.get() == 0) {
                    CacheFileProvider.SESSIONS.values().remove(session);
                }
                break;
        }
    }
}
