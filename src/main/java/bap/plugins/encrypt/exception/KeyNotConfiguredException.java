/*
 * Unchecked exception for a key that is not configured, carrying the caller's message.
 */
package bap.plugins.encrypt.exception;

public class KeyNotConfiguredException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    public KeyNotConfiguredException(String message)
    {
        super(message);
    }
}
