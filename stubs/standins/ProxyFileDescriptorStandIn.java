/*
 * Stand-in for StorageManager's proxy file descriptor bridge, which Robolectric cannot mount (tests
 * only). It reads the callback's whole file in 64 KiB reads at rising offsets into a temp file, calls
 * onRelease as a closed descriptor would, and hands back a descriptor on that copy.
 */
package standins;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ProxyFileDescriptorStandIn extends ShadowStorageManager {
    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback, Handler handler)
            throws IOException {
        File copy = File.createTempFile("proxy", ".bin");
        try (FileOutputStream output = new FileOutputStream(copy)) {
            byte[] buffer = new byte[65536];
            long size = callback.onGetSize();
            for (long offset = 0; offset < size; ) {
                int read = callback.onRead(offset, (int) Math.min(buffer.length, size - offset), buffer);
                if (read <= 0) break;
                output.write(buffer, 0, read);
                offset += read;
            }
        } catch (ErrnoException e) {
            throw new IOException(e);
        } finally {
            callback.onRelease();
        }
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(copy, mode);
        copy.delete();
        return descriptor;
    }
}
