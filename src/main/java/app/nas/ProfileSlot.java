/*
 * Immutable holder pairing a profile with a path and an integer position.
 */
package app.nas;

public final class ProfileSlot
{
    public final NasProfile profile;
    public final String path;
    public final int position;

    public ProfileSlot (int position, NasProfile profile, String path)
    {
        this.position = position;
        this.profile = profile;
        this.path = path;
    }
}
