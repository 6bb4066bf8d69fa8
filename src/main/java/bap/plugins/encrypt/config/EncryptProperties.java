/*
 * Carries the settings that the encryption support reads: two JSON field names and, as strings,
 * the keys for several ciphers. Instances come from the nested builder, whose build passes every
 * collected value to the package-private constructor. The setters let values be changed later on
 * the same instance.
 */
package bap.plugins.encrypt.config;

public class EncryptProperties {


    /**
     * The constructor always assigns this field, so this "data" initializer is replaced by
     * whatever the builder held, which is null when bodyJsonKey was never called.
     */
    private String bodyJsonKey = "data";

    /**
     * Likewise replaced by the constructor; EncryptConfiguration passes "data" as the property
     * default, so the built value is not null there.
     */
    private String respDataKey = "data";


    /**
     * The key fields stay null unless set through the builder or a setter; nothing in this class
     * checks their format or length.
     */
    private String aesKey;

    private String desKey;

    private String rsaPrivateKey;

    private String sm4Key;

    private String sm2OwnPrivateKey;

    private String sm2OtherPublicKey;

    /**
     * Package-private, so code outside bap.plugins.encrypt.config creates instances through
     * builder(); the arguments are stored in order with no checks.
     */
    EncryptProperties(String bodyJsonKey, String respDataKey, String aesKey, String desKey,
                      String rsaPrivateKey, String sm4Key, String sm2OwnPrivateKey, String sm2OtherPublicKey) {
        this.bodyJsonKey = bodyJsonKey;
        this.respDataKey = respDataKey;
        this.aesKey = aesKey;
        this.desKey = desKey;
        this.rsaPrivateKey = rsaPrivateKey;
        this.sm4Key = sm4Key;
        this.sm2OwnPrivateKey = sm2OwnPrivateKey;
        this.sm2OtherPublicKey = sm2OtherPublicKey;
    }

    public static EncryptPropertiesBuilder builder() {
        return new EncryptPropertiesBuilder();
    }

    public String getBodyJsonKey() {
        return bodyJsonKey;
    }

    public String getRespDataKey() {
        return respDataKey;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getDesKey() {
        return desKey;
    }

    public String getRsaPrivateKey() {
        return rsaPrivateKey;
    }

    public String getSm4Key() {
        return sm4Key;
    }

    public String getSm2OwnPrivateKey() {
        return sm2OwnPrivateKey;
    }

    public String getSm2OtherPublicKey() {
        return sm2OtherPublicKey;
    }

    public void setBodyJsonKey(String bodyJsonKey) {
        this.bodyJsonKey = bodyJsonKey;
    }

    public void setRespDataKey(String respDataKey) {
        this.respDataKey = respDataKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public void setDesKey(String desKey) {
        this.desKey = desKey;
    }

    public void setRsaPrivateKey(String rsaPrivateKey) {
        this.rsaPrivateKey = rsaPrivateKey;
    }

    public void setSm4Key(String sm4Key) {
        this.sm4Key = sm4Key;
    }

    public void setSm2OwnPrivateKey(String sm2OwnPrivateKey) {
        this.sm2OwnPrivateKey = sm2OwnPrivateKey;
    }

    public void setSm2OtherPublicKey(String sm2OtherPublicKey) {
        this.sm2OtherPublicKey = sm2OtherPublicKey;
    }


    /**
     * Collects values through chained calls, each returning this builder; its fields start null
     * and do not take the defaults declared on the outer class.
     */
    public static class EncryptPropertiesBuilder {
        private String bodyJsonKey;
        private String respDataKey;
        private String aesKey;
        private String desKey;
        private String rsaPrivateKey;
        private String sm4Key;
        private String sm2OwnPrivateKey;
        private String sm2OtherPublicKey;

        EncryptPropertiesBuilder() {
        }

        public EncryptPropertiesBuilder bodyJsonKey(String bodyJsonKey) {
            this.bodyJsonKey = bodyJsonKey;
            return this;
        }

        public EncryptPropertiesBuilder respDataKey(String respDataKey) {
            this.respDataKey = respDataKey;
            return this;
        }

        public EncryptPropertiesBuilder aesKey(String aesKey) {
            this.aesKey = aesKey;
            return this;
        }

        public EncryptPropertiesBuilder desKey(String desKey) {
            this.desKey = desKey;
            return this;
        }

        public EncryptPropertiesBuilder rsaPrivateKey(String rsaPrivateKey) {
            this.rsaPrivateKey = rsaPrivateKey;
            return this;
        }

        public EncryptPropertiesBuilder sm4Key(String sm4Key) {
            this.sm4Key = sm4Key;
            return this;
        }

        public EncryptPropertiesBuilder sm2OwnPrivateKey(String sm2OwnPrivateKey) {
            this.sm2OwnPrivateKey = sm2OwnPrivateKey;
            return this;
        }

        public EncryptPropertiesBuilder sm2OtherPublicKey(String sm2OtherPublicKey) {
            this.sm2OtherPublicKey = sm2OtherPublicKey;
            return this;
        }

        /**
         * Each call makes a new EncryptProperties from the current values, so the builder can be
         * reused and later calls do not change earlier results.
         */
        public EncryptProperties build() {
            return new EncryptProperties(bodyJsonKey, respDataKey, aesKey, desKey,
                    rsaPrivateKey, sm4Key, sm2OwnPrivateKey, sm2OtherPublicKey);
        }

        @Override
        public String toString() {
            // Prints every collected value, the key fields included, in the form field=value.
            return "EncryptProperties.EncryptPropertiesBuilder(bodyJsonKey=" + this.bodyJsonKey + ", respDataKey=" + this.respDataKey + ", aesKey=" + this.aesKey + ", desKey=" + this.desKey + ", rsaPrivateKey=" + this.rsaPrivateKey + ", sm4Key=" + this.sm4Key + ", sm2OwnPrivateKey=" + this.sm2OwnPrivateKey + ", sm2OtherPublicKey=" + this.sm2OtherPublicKey + ")";
        }
    }

}
