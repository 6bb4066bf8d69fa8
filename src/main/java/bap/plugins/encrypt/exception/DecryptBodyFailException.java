/*
 * Subclass of EncryptException for a failed body decryption, carrying the caller's message.
 */
package bap.plugins.encrypt.exception;

public class DecryptBodyFailException extends EncryptException
{
    private static final long serialVersionUID = 1L;

    public DecryptBodyFailException(String message)
    {
        super(message);
    }
}
