/*
 * Reads an SMB file at given offsets and tracks the current position, so back-to-back sequential
 * reads skip the seek. read is synchronized, so each call's seek and read stay together.
 */
package app.nas;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

public final class SmbFileReader
{
    public final SmbFile file;
    public final SmbRandomAccessFile input;
    public long position;
    public boolean closed;

    public SmbFileReader (SmbFile file, SmbRandomAccessFile input)
    {
        this.file = file;
        this.input = input;
    }

    public synchronized int read (long offset, int size, byte[] target) throws SmbException
    {
        if(this.closed)
        {
            throw new IllegalStateException("SMB reader closed");
        }
        else if(this.position!=offset)
        {
            this.input.seek(offset);
            this.position = offset;
        }

        // At most min(size, target.length) bytes are read, starting at index 0 of target. End of
        // file (-1) is returned as 0. For example, after 4096 bytes read at 0, a read at 4096
        // needs no seek.
        int read = this.input.read(target,0,Math.min(size,target.length));
        if(read>0)this.position+=read;

        return Math.max(read,0);
    }
}
