package app.nas;

import D.E_2;
import D.F_2;
import D.O_2;

public final class SmbFileReader
{
    public final F_2 session;
    public final O_2 input;
    public long position;
    public boolean closed;

    public SmbFileReader (F_2 session, O_2 input)
    {
        this.session = session;
        this.input = input;
    }

    /**
     * Reads at most size bytes, limited to target's length. It repositions only when offset
     * differs from the tracked position, and throws once closed.
     */
    public synchronized int read (long offset, int size, byte[] target) throws E_2
    {
        if(this.closed)
        {
            throw new IllegalStateException("SMB reader closed");
        }
        else if(this.position!=offset)
        {
            this.input.b = offset;
            this.position = offset;
        }

        int read = this.input.read(target,0,Math.min(size,target.length));
        if(read>0)this.position+=read;

        // A negative read result is returned as 0 and leaves the position unchanged.
        return Math.max(read,0);
    }
}
