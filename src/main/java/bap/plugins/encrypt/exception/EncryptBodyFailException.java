/*
 * Subclass of EncryptException for failed encryption; the no-argument form supplies a fixed
 * bilingual default message.
 */
package bap.plugins.encrypt.exception;

public class EncryptBodyFailException extends EncryptException
{
    private static final long serialVersionUID = 1L;

    public EncryptBodyFailException()
    {
        super("Encrypted data failed. (加密数据失败)");
    }

    public EncryptBodyFailException(String message)
    {
        super(message);
    }
}
