package bap.plugins.encrypt.core;

import bap.plugins.encrypt.annotation.decrypt.Decrypt;
import bap.plugins.encrypt.annotation.encrypt.Encrypt;
import bap.plugins.encrypt.bean.CryptoInfoBean;
import bap.plugins.encrypt.enums.EncryptType;

/**
 * Supplies encryption types and keys to CryptoUtil. Both body advices pass it on every call. Keys
 * can be looked up by method name, by annotation, or by CryptoInfoBean plus method name.
 */
public interface ISecretKeyResolver {
    /**
     * 获取加解密方式
     *
     * @param methodName 被执行的方法名称
     * @return 加解密方式枚举
     */
    EncryptType getEncryptType(String methodName);

    /**
     * 获取密钥
     *
     * @param methodName 被执行的方法名称
     * @return 密钥
     */
    String getSecretKey(String methodName);

    /**
     * 获取密钥
     *
     * @param annotation Decrypt注解
     * @return 密钥
     */
    String getSecretKey(Decrypt annotation);

    /**
     * 获取密钥
     *
     * @param annotation Encrypt注解
     * @return 密钥
     */
    String getSecretKey(Encrypt annotation);

    /**
     * 获取密钥
     *
     * @param cryptoInfoBean 加解密信息
     * @param methodName     被执行的方法名称
     * @return 密钥
     */
    String getSecretKey(CryptoInfoBean cryptoInfoBean, String methodName);
}
