package bap.plugins.encrypt.sensitive;

public enum SensitiveTypeEnum {
    /**
     * 用户自定义
     */
    CUSTOMER,
    /**
     * 中文名
     */
    CHINESE_NAME,
    /**
     * 身份证
     */
    ID_CARD,
    /**
     * 固定电话
     */
    FIXED_PHONE,
    /**
     * 手机号
     */
    MOBILE_PHONE,
    /**
     * 地址
     */
    ADDRESS,
    /**
     * 电子邮箱
     */
    EMAIL,
    /**
     * 银行卡
     */
    BANK_CARD,
    /**
     * 密码
     */
    PASSWORD,
    /**
     * 密钥
     */
    KEY
}
