/*
 * Unchecked exception raised when the saved profile list cannot be read back.
 */
package app.nas;

public final class ProfileDecryptException extends IllegalStateException
{
    public ProfileDecryptException (String message, Throwable cause)
    {
        super(message,cause);
    }
}
