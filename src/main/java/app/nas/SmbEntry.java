/*
 * Immutable listing record built by SmbUtils.listDirectory. path is relative to the profile root
 * and ends in a slash for folders, whose size listDirectory sets to 0.
 */
package app.nas;

public final class SmbEntry {
    public final String name;
    public final String path;
    public final boolean directory;
    public final long size;
    public final long lastModified;

    public SmbEntry(String name, String path, boolean directory, long size, long lastModified) {
        this.name = name;
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.lastModified = lastModified;
    }
}
