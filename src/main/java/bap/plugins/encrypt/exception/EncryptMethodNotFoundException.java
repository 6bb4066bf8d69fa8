/*
 * Unchecked exception for an undefined encryption method, always built with the same fixed
 * bilingual message.
 */
package bap.plugins.encrypt.exception;

public class EncryptMethodNotFoundException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    public EncryptMethodNotFoundException()
    {
        super("Encryption method is not defined. (加密方式未定义)");
    }
}
