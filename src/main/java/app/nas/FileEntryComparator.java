/*
 * Orders directories before files, and entries of the same kind by name, ignoring case.
 */
package app.nas;

import java.util.Comparator;

public final class FileEntryComparator implements Comparator<SmbEntry>
{
    @Override
    public int compare (SmbEntry left, SmbEntry right)
    {
        return left.directory==right.directory?left.name.compareToIgnoreCase(right.name):left.directory?-1:1;
    }
}
