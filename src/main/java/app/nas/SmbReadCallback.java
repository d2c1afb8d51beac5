/*
 * Serves a proxy file descriptor from an SmbFileReader. onGetSize reports the session's stored
 * size, and onRead forwards each request while counting reads, bytes and seeks. onRelease closes
 * the reader once, logs throughput and gives up the session reference.
 */
package app.nas;

import android.os.CancellationSignal;
import android.os.ProxyFileDescriptorCallback;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import info.syvolix.tvsmbmanager.CacheFileProvider;

import java.util.Locale;

public final class SmbReadCallback extends ProxyFileDescriptorCallback {

    public final SmbSession session;

    public final CancellationSignal signal;

    public final SmbFileReader stream;

    public final long startNanos = System.nanoTime();

    public long lastOffset = -1;

    public long bytesRead;

    public int readCount;

    public int seekCount;

    public boolean released;

    public SmbReadCallback(SmbSession session, CancellationSignal signal, SmbFileReader stream) {
        this.session = session;
        this.signal = signal;
        this.stream = stream;
    }

    @Override
    public final long onGetSize() {
        return session.size;
    }

    @Override
    public final int onRead(long offset, int size, byte[] data) throws ErrnoException {
        // A cancelled signal fails the read with EINTR before any remote I/O. Any failure during
        // the read is reported as EIO with the cause attached.
        if (signal != null && signal.isCanceled()) {
            throw new ErrnoException("SMB read cancelled", OsConstants.EINTR);
        }
        try {
            // A seek is counted when a read does not start where the previous one ended. A
            // 4096-byte read at 0 leaves lastOffset at 4096, so a next read at 8192 counts one
            // seek while a read at 4096 does not.
            if (lastOffset >= 0 && lastOffset != offset) {
                seekCount++;
            }
            int read = stream.read(offset, size, data);
            readCount++;
            bytesRead += read;
            lastOffset = offset + read;
            return read;
        } catch (Exception e) {
            throw new ErrnoException("SMB random read", OsConstants.EIO, e);
        }
    }

    @Override
    public final void onRelease() {
        // The released flag makes a second onRelease a no-op, so refCount is decremented only once
        // per callback.
        if (released) {
            return;
        }
        released = true;
        SmbFileReader stream = this.stream;
        // The closed flag is checked and set while holding the reader's lock, so the reader and
        // its file are closed at most once.
        synchronized (stream) {
            if (!stream.closed) {
                stream.closed = true;
                try {
                    stream.input.close();
                } catch (Exception e) {
                    // ignored while releasing
                }
                try {
                    stream.file.close();
                } catch (Exception e) {
                    // ignored while releasing
                }
            }
        }
        // Elapsed time is clamped to at least 1 ms so the division cannot be by zero. For example,
        // 10485760 bytes over 2000 ms logs avgMiBps=5.00.
        long elapsedMs = Math.max(1L, (System.nanoTime() - startNanos) / 1000000L);
        Log.i("TvSmbStream", new StringBuilder()
                .append("closed bytes=").append(bytesRead)
                .append(" reads=").append(readCount)
                .append(" seeks=").append(seekCount)
                .append(" elapsedMs=").append(elapsedMs)
                .append(" avgMiBps=")
                .append(String.format(Locale.ROOT, "%.2f", bytesRead * 1000.0 / elapsedMs / 1048576.0))
                .toString());
        // When the last reference is released, cleanup waits 60000 ms. Because CacheTask checks
        // refCount again, a reference taken within that minute keeps the session.
        if (session.refCount.decrementAndGet() == 0) {
            CacheFileProvider.CLEANUP.postDelayed(
                    new CacheTask(session, 1), 60000L);
        }
    }
}
