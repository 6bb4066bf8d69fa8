package bap.plugins.encrypt.enums;

public enum  EncryptType {
    /**
     * DES对称加密
     */
    DES,
    /**
     * AES对称加密
     */
    AES,
    /**
     * 非对称加密
     */
    RSA,
    /**
     * 非对称加密
     */
    SM2,
    /**
     * 对称加密
     */
    SM4
    }
