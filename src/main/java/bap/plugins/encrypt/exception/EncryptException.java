/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package bap.plugins.encrypt.exception;

public class EncryptException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public EncryptException(String message)
    {
        super(message);
    }
}
