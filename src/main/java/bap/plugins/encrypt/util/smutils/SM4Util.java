/*
 * Provides SM4 helpers through Hutool: a random 16-character alphanumeric generator, plus
 * encryption to Base64 and string decryption with a UTF-8 key. Both encryption and decryption log
 * any failure and return an empty string instead of throwing.
 */
package bap.plugins.encrypt.util.smutils;

import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description SM4工具类
 */
public class SM4Util {

    private static final Logger log = LoggerFactory.getLogger(SM4Util.class);

    /**
     * Always returns 16 characters, because every loop pass appends exactly one. Sixteen ASCII
     * characters are 16 UTF-8 bytes, which is the key length that encrypt and decrypt require.
     */
    public static String getGUID() {
        StringBuilder uid = new StringBuilder();
        //产生16位的强随机数
        Random rd = new SecureRandom();
        for (int i = 0; i < 16; i++) {
            //产生0-2的随机数
            int type = rd.nextInt(3);
            // Each position is equally likely to be a digit, an uppercase letter or a lowercase
            // letter. For example, type 1 with a draw of 25 gives 65 + 25 = 90, which is 'Z'.
            switch (type) {
                case 0:
                    //0-9的随机数
                    uid.append(rd.nextInt(10));
                    break;
                case 1:
                    //ASCII在65-90之间为大写,获取大写随机
                    uid.append((char) (rd.nextInt(26) + 65));
                    break;
                case 2:
                    //ASCII在97-122之间为小写，获取小写随机
                    uid.append((char) (rd.nextInt(26) + 97));
                    break;
                default:
                    break;
            }
        }
        return uid.toString();
    }


    /**
     * @param key 秘钥,必须是16位
     * @param val 配置信息明文
     * @return 配置信息密文
     */
    public static String encrypt(String key, String val) {
        String cipherText = "";
        // A null key, or a key that Hutool rejects, throws inside this try, so the caller gets the
        // empty initial value instead of an exception.
        try {
            // 执行 SM4 加密
            SymmetricCrypto symmetricCrypto = SmUtil.sm4(key.getBytes(StandardCharsets.UTF_8));
            cipherText = symmetricCrypto.encryptBase64(val);
        } catch (Exception e) {
            log.error("配置信息加密失败", e);
        }
        return cipherText;
    }

    /**
     * @param key 秘钥, 必须是16位
     * @param val 配置信息密文
     * @return 配置信息明文
     */
    public static String decrypt(String key, String val) {
        String plainText = "";
        // As in encrypt, any failure, such as malformed ciphertext or a wrong key, is logged and
        // yields an empty string.
        try {
            // 执行 SM4 解密
            SymmetricCrypto symmetricCrypto = SmUtil.sm4(key.getBytes(StandardCharsets.UTF_8));
            plainText = symmetricCrypto.decryptStr(val);
        } catch (Exception e) {
            log.error("配置信息解密失败", e);
        }
        return plainText;
    }

}
