/*
 * Exposes SMB files to other apps as read-only content URIs. streamUri registers a session under a
 * random token and returns a URI naming it. openFile, query and getType resolve that token back to
 * the session. After a pairing check, openFile opens an SMB reader and serves it through a proxy
 * file descriptor whose callbacks run on a background handler thread. The static session map is
 * shared by every caller, and a reference count on each session tracks open descriptors so removal
 * by token happens only when none remain.
 */
package info.syvolix.tvsmbmanager;

import app.nas.CacheTask;
import app.nas.NasProfile;
import app.nas.PairingClient;
import app.nas.SmbEntry;
import app.nas.SmbFileReader;
import app.nas.SmbReadCallback;
import app.nas.SmbSession;
import app.nas.SmbUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFileProvider extends ContentProvider {
    private static final String AUTHORITY = "info.syvolix.tvsmbmanager.files";
    /**
     * Sessions live 30 minutes, which is 1,800,000 milliseconds.
     */
    private static final long SESSION_TTL_MS = 30L * 60L * 1000L;
    // Opaque stream sessions keep credentials out of external player URIs.
    public static final ConcurrentHashMap<String, SmbSession> SESSIONS = new ConcurrentHashMap<>();
    public static final Handler CLEANUP = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate, so openFile relies on the provider having been created first.
     */
    private static android.os.Handler callbackHandler;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Delegates with no cancellation signal.
        return openFile(uri, mode, null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        // The provider proxies SMB reads for external players without exposing credentials in URIs.
        if (!"r".equals(mode))
            throw new FileNotFoundException(getContext().getString(R.string.read_only_proxy));
        // Pairing is checked with the caller's identity cleared.
        long identity = Binder.clearCallingIdentity();
        // Clearing the identity makes the pairing check run as this app rather than as the calling
        // app.
        boolean allowed;
        try { allowed = PairingClient.isAuthorized(getContext(), "nas.stream"); }
        finally { Binder.restoreCallingIdentity(identity); }
        if (!allowed)
            throw new FileNotFoundException(getContext().getString(R.string.service_pairing_required));
        SmbSession session = resolve(uri);
        SmbReadCallback callback = null;
        try {
            SmbFileReader reader = SmbUtils.openStream(session.config, session.path);
            // The count is raised only after the reader has opened, so a failed open leaves it
            // unchanged.
            session.refCount.incrementAndGet();
            callback = new SmbReadCallback(session, signal, reader);
            StorageManager manager = getContext().getSystemService(StorageManager.class);
            // Reads on the returned descriptor are served by the callback on the background
            // handler thread.
            return manager.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY, callback, callbackHandler);
        } catch (Exception e) {
            // Every open failure is reported as FileNotFoundException carrying the cause's
            // message; a descriptor that fails after the open releases the reader and its count.
            if (callback != null) callback.onRelease();
            throw new FileNotFoundException(getContext().getString(R.string.stream_open_failed, e.getMessage()));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public static void cleanupSession(String token) {
        removeIfUnused(token);
    }

    private static void removeIfUnused(String token) {
        // The two-argument remove drops the entry only if the token still maps to this same
        // session, and a session with open descriptors is kept.
        SmbSession current = SESSIONS.get(token);
        if (current != null && current.refCount.get() == 0) SESSIONS.remove(token, current);
    }

    private static String mimeFor(String name) {
        int dot = name.lastIndexOf('.');
        // Example: Clip.MKV gives mkv; a name without a dot gives an empty extension, and an
        // unknown extension maps to application/octet-stream.
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "application/octet-stream" : mime;
    }

    private SmbSession resolve(Uri uri) throws FileNotFoundException {
        // Valid URIs have the form stream/<token>/<name>; only the token segment is used for the
        // lookup.
        if (uri.getPathSegments().size() < 2 || !"stream".equals(uri.getPathSegments().get(0)))
            throw new FileNotFoundException("Invalid stream URI");
        SmbSession session = SESSIONS.get(uri.getPathSegments().get(1));
        // An expired session is removed from the map when it is found, and the request is refused.
        if (session == null || session.expiryMillis < System.currentTimeMillis()) {
            if (session != null) SESSIONS.values().remove(session);
            throw new FileNotFoundException("Stream session expired");
        }
        return session;
    }

    @Override
    public String getType(Uri uri) {
        // Unknown or expired tokens report a generic binary type instead of failing.
        try { return resolve(uri).mimeType; } catch (FileNotFoundException e) { return "application/octet-stream"; }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        HandlerThread thread = new HandlerThread("smb-stream-proxy");
        thread.start();
        callbackHandler = new android.os.Handler(thread.getLooper());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            SmbSession session = resolve(uri);
            // Returns one row with display name and size, or null when the URI does not resolve.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{session.name, session.size});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static Uri streamUri(NasProfile profile, SmbEntry entry) {
        // A random UUID token keeps profile details out of the URI; the entry name appended last
        // gives players a readable file name.
        String token = UUID.randomUUID().toString();
        SESSIONS.put(token, new SmbSession(profile, entry, mimeFor(entry.name)));
        // A delayed task for this token is queued on the main looper to run after the session
        // lifetime.
        CLEANUP.postDelayed(new CacheTask(token, 0), SESSION_TTL_MS);
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("stream").appendPath(token).appendPath(entry.name).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
