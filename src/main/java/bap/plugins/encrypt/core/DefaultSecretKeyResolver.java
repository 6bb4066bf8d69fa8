package bap.plugins.encrypt.core;

import bap.plugins.encrypt.annotation.decrypt.Decrypt;
import bap.plugins.encrypt.annotation.encrypt.Encrypt;
import bap.plugins.encrypt.bean.CryptoInfoBean;
import bap.plugins.encrypt.config.EncryptProperties;
import bap.plugins.encrypt.enums.EncryptType;

/**
 * Reads the keys from encrypt.properties. Decryption uses the own keys (SM2: own private key),
 * encryption the same except SM2, which encrypts with the other side's public key.
 */
public class DefaultSecretKeyResolver implements ISecretKeyResolver {

    private final EncryptProperties properties;

    public DefaultSecretKeyResolver(EncryptProperties properties) {
        this.properties = properties;
    }

    /**
     * The settings hold nothing per method, so every name gets Decrypt's default type.
     */
    @Override
    public EncryptType getEncryptType(String methodName) {
        return EncryptType.AES;
    }

    @Override
    public String getSecretKey(String methodName) {
        return getSecretKey(getEncryptType(methodName), false);
    }

    @Override
    public String getSecretKey(Decrypt annotation) {
        return getSecretKey(annotation.value(), false);
    }

    @Override
    public String getSecretKey(Encrypt annotation) {
        return getSecretKey(annotation.value(), true);
    }

    @Override
    public String getSecretKey(CryptoInfoBean cryptoInfoBean, String methodName) {
        return cryptoInfoBean.getSecretKey();
    }

    private String getSecretKey(EncryptType type, boolean encrypt) {
        switch (type) {
            case AES:
                return properties.getAesKey();
            case DES:
                return properties.getDesKey();
            case SM4:
                return properties.getSm4Key();
            case RSA:
                return properties.getRsaPrivateKey();
            case SM2:
                return encrypt ? properties.getSm2OtherPublicKey() : properties.getSm2OwnPrivateKey();
            default:
                return null;
        }
    }
}
