/*
 * Turns a handler's Decrypt or Encrypt annotation into a CryptoInfoBean, then encrypts or decrypts
 * bytes with the type and key that bean carries. The info methods come first: decryptData and
 * encryptData take the type from the bean and fetch the key through the resolver's
 * getSecretKey(CryptoInfoBean, null), which in DefaultSecretKeyResolver returns the key stored
 * when the bean was built. A missing type fails with EncryptMethodNotFoundException and a blank
 * key with KeyNotConfiguredException, both before any cipher runs.
 */
package bap.plugins.encrypt.util;

import bap.plugins.encrypt.annotation.decrypt.Decrypt;
import bap.plugins.encrypt.annotation.encrypt.Encrypt;
import bap.plugins.encrypt.bean.CryptoInfoBean;
import bap.plugins.encrypt.config.EncryptProperties;
import bap.plugins.encrypt.core.ISecretKeyResolver;
import bap.plugins.encrypt.enums.EncryptType;
import bap.plugins.encrypt.exception.EncryptMethodNotFoundException;
import bap.plugins.encrypt.exception.KeyNotConfiguredException;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import java.nio.charset.StandardCharsets;

import org.springframework.core.MethodParameter;

/**
 * Reads the Decrypt / Encrypt annotation of a handler method and does the cipher work. Cipher text
 * is Base64. AES, DES and SM4 run in ECB with PKCS5 padding, the key being the setting's text. RSA
 * uses the private key both ways; SM2 decrypts with the own private key and encrypts with the other
 * side's public key.
 */
public class CryptoUtil {

    /**
     * Only builds the KeyNotConfiguredException message: with setting aes-key it reads
     * security.api.encrypt.aes-key is not configured.
     */
    private static final String KEY_PREFIX = "security.api.encrypt.";

    /**
     * @return 方法上 Decrypt 注解的解密信息，没有注解时为 null
     */
    public static CryptoInfoBean getDecryptInfo(MethodParameter parameter, EncryptProperties properties,
                                                ISecretKeyResolver secretKeyResolver) {
        Decrypt decrypt = AnnotationUtil.getAnnotation(parameter.getAnnotatedElement(), Decrypt.class);
        if (decrypt == null) {
            return null;
        }
        // The key is chosen here, once per bean; with DefaultSecretKeyResolver,
        // getSecretKey(Decrypt) gives the own key for the type, for SM2 the own private key.
        return new CryptoInfoBean(decrypt.value(), secretKeyResolver.getSecretKey(decrypt), decrypt.params());
    }

    /**
     * @return 方法上 Encrypt 注解的加密信息，没有注解时为 null
     */
    public static CryptoInfoBean getEncryptInfo(MethodParameter returnType, EncryptProperties properties,
                                                ISecretKeyResolver secretKeyResolver) {
        Encrypt encrypt = AnnotationUtil.getAnnotation(returnType.getAnnotatedElement(), Encrypt.class);
        if (encrypt == null) {
            return null;
        }
        // With DefaultSecretKeyResolver this lookup differs from the decrypt one only for SM2,
        // where it gives the other side's public key.
        return new CryptoInfoBean(encrypt.value(), secretKeyResolver.getSecretKey(encrypt), encrypt.params());
    }

    /**
     * @param base64CipherText Base64 密文
     * @return 明文
     */
    public static byte[] decryptData(byte[] base64CipherText, CryptoInfoBean cryptoInfoBean,
                                     ISecretKeyResolver secretKeyResolver) {
        // The type is checked before the Base64 decode, so a bean without a type fails the same
        // way whatever the input.
        EncryptType type = getType(cryptoInfoBean);
        byte[] data = Base64.decode(base64CipherText);
        switch (type) {
            case RSA:
                // Only the private key is loaded; clients encrypt with the matching public key.
                // The setting name only labels the error if the key is blank.
                return SecureUtil.rsa(getKey(cryptoInfoBean, secretKeyResolver, "rsa-private-key"), null)
                        .decrypt(data, KeyType.PrivateKey);
            case SM2:
                return SmUtil.sm2(getKey(cryptoInfoBean, secretKeyResolver, "sm2-own-private-key"), null)
                        .decrypt(data, KeyType.PrivateKey);
            default:
                // AES, DES, SM4 and any other type not named above go to the symmetric ciphers.
                return getSymmetricCrypto(cryptoInfoBean, secretKeyResolver).decrypt(data);
        }
    }

    /**
     * @param plain 明文
     * @return Base64 密文
     */
    public static String encryptData(byte[] plain, CryptoInfoBean cryptoInfoBean, ISecretKeyResolver secretKeyResolver) {
        switch (getType(cryptoInfoBean)) {
            case RSA:
                // RSA encrypts with the private key too, so the client reads the reply with the
                // public key.
                return SecureUtil.rsa(getKey(cryptoInfoBean, secretKeyResolver, "rsa-private-key"), null)
                        .encryptBase64(plain, KeyType.PrivateKey);
            case SM2:
                // SM2 replies go to the other side's public key, so only the holder of that pair's
                // private key can read them.
                return SmUtil.sm2(null, getKey(cryptoInfoBean, secretKeyResolver, "sm2-other-public-key"))
                        .encryptBase64(plain, KeyType.PublicKey);
            default:
                return getSymmetricCrypto(cryptoInfoBean, secretKeyResolver).encryptBase64(plain);
        }
    }

    private static EncryptType getType(CryptoInfoBean cryptoInfoBean) {
        if (cryptoInfoBean.getType() == null) {
            throw new EncryptMethodNotFoundException();
        }
        return cryptoInfoBean.getType();
    }

    private static SymmetricCrypto getSymmetricCrypto(CryptoInfoBean cryptoInfoBean, ISecretKeyResolver secretKeyResolver) {
        EncryptType type = cryptoInfoBean.getType();
        // The setting name follows the enum name, AES giving aes-key. The key is the setting
        // text's UTF-8 bytes as they are, so AES needs text of 16, 24 or 32 bytes and SM4 of 16.
        byte[] key = getKey(cryptoInfoBean, secretKeyResolver, type.name().toLowerCase() + "-key")
                .getBytes(StandardCharsets.UTF_8);
        switch (type) {
            case AES:
                return SecureUtil.aes(key);
            case DES:
                return SecureUtil.des(key);
            default:
                // Every type but AES and DES that reaches here is treated as SM4; both callers
                // send RSA and SM2 elsewhere first.
                return SmUtil.sm4(key);
        }
    }

    private static String getKey(CryptoInfoBean cryptoInfoBean, ISecretKeyResolver secretKeyResolver, String setting) {
        // No method name is passed; DefaultSecretKeyResolver ignores it and returns the bean's own
        // key.
        String key = secretKeyResolver.getSecretKey(cryptoInfoBean, null);
        if (StrUtil.isBlank(key)) {
            throw new KeyNotConfiguredException(KEY_PREFIX + setting + " is not configured. (密钥未配置)");
        }
        return key;
    }
}
