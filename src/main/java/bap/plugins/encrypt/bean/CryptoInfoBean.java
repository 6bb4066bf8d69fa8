/*
 * Carries one annotation's settings from CryptoUtil's lookup to its cipher calls: the cipher type,
 * the key text already resolved for it, and the annotation's params paths, each set once in the
 * constructor.
 */
package bap.plugins.encrypt.bean;

import bap.plugins.encrypt.enums.EncryptType;

public class CryptoInfoBean {

    private final EncryptType type;

    private final String secretKey;

    private final String[] params;

    public CryptoInfoBean(EncryptType type, String secretKey, String[] params) {
        this.type = type;
        this.secretKey = secretKey;
        this.params = params;
    }

    public EncryptType getType() {
        return type;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String[] getParams() {
        return params;
    }
}
