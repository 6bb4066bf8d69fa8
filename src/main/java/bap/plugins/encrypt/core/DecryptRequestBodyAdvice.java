/*
 * Spring MVC request-body advice that, for handler parameters carrying @Decrypt, swaps the
 * incoming body for a decrypted copy before the message converter reads it. beforeBodyRead gets
 * crypto settings from CryptoUtil.getDecryptInfo and copies the body to bytes. It then takes one
 * of three routes: decrypt the listed JsonPath fields in place, decrypt only the value under the
 * configured body JSON key, or decrypt the whole body. The result is wrapped in a
 * DecryptHttpInputMessage that reuses the original headers; decryption failures become
 * HttpMessageNotReadableException, while empty bodies and missing settings pass the original
 * message through.
 */
package bap.plugins.encrypt.core;

import bap.plugins.encrypt.annotation.decrypt.Decrypt;
import bap.plugins.encrypt.bean.CryptoInfoBean;
import bap.plugins.encrypt.bean.DecryptHttpInputMessage;
import bap.plugins.encrypt.config.EncryptProperties;
import bap.plugins.encrypt.util.CryptoUtil;

import cn.hutool.core.annotation.AnnotationUtil;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

/**
 * Order 1 sets this advice's precedence among other request-body advice beans.
 */
@Order(1)
@ControllerAdvice
@SuppressWarnings("NullableProblems")
public class DecryptRequestBodyAdvice implements RequestBodyAdvice {

    /**
     * Supplies bodyJsonKey and, together with the resolver, the settings CryptoUtil builds the
     * CryptoInfoBean from.
     */
    private final EncryptProperties properties;
    /**
     * Passed to CryptoUtil both when the CryptoInfoBean is built and on every decryptData call.
     */
    private final ISecretKeyResolver secretKeyResolver;

    /**
     * Named logger shared with the response advice, which logs under the same name.
     */
    private final Logger ENCRYPT_LOGGER = LoggerFactory.getLogger("EncryptLogger");

    @SuppressWarnings("all")
    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Only parameters annotated with @Decrypt reach beforeBodyRead; all others are read
        // untouched.
        return AnnotationUtil.hasAnnotation(methodParameter.getAnnotatedElement(), Decrypt.class);
    }

    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Nothing is decrypted for an empty body; the value is returned as given.
        return body;
    }

    @SuppressWarnings("all")
    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // HttpMessageNotReadableException is rethrown so a decryption failure rejects the request.
        // Any other unexpected exception rejects it too, as the original body may already be read.
        try {
            InputStream messageBody;
            //判断请求体是否为空，如果请求体为空的话直接返回原始请求体
            try {
                messageBody = inputMessage.getBody();
                // available() only estimates how many bytes can be read without blocking, so a
                // stream reporting 0 is treated as an empty body and passed through unchanged.
                if (messageBody.available() <= 0) {
                    ENCRYPT_LOGGER.debug("请求体为空，跳过不做处理");
                    return inputMessage;
                }
            } catch (IOException e) {
                ENCRYPT_LOGGER.error("获取请求体异常", e);
                // The body cannot be opened, so the message is returned undecrypted.
                return inputMessage;
            }


            //获取请求体注解相关信息
            CryptoInfoBean cryptoInfoBean = CryptoUtil.getDecryptInfo(parameter, properties, secretKeyResolver);

            // Null means no usable crypto settings; the stream has not been consumed yet, so the
            // original message can still be read by the converter.
            if (cryptoInfoBean == null) {
                ENCRYPT_LOGGER.debug("无法加载到解密信息，请检查插件相关配置是否完善。具体配置信息可以查看知识库：http://kb.example/document/index?document_id=1182");
                return inputMessage;
            }

            //拷贝请求体
            byte[] bodyByteArray;
            try {
                // This drains the stream; from here on, every successful return builds a new
                // message from these bytes.
                bodyByteArray = StreamUtils.copyToByteArray(messageBody);
            } catch (IOException e) {
                ENCRYPT_LOGGER.debug("请求体转换字节数组异常，请检查请求体结构");
                return inputMessage;
            }

            //业务定义请求数据的body-key,如果method存在注解的参数，以参数注解的值为准
            byte[] decryptedBody;
            // Field mode: each param is a JsonPath suffix, and only the matching values are
            // decrypted and written back into the parsed document, so the other fields stay as
            // sent.
            if (cryptoInfoBean.getParams().length > 0) {
                //获取请求体 json string
                String jsonstr = new String(bodyByteArray, StandardCharsets.UTF_8);
                //解析请求体
                DocumentContext result = JsonPath.parse(jsonstr);
                //遍历 params
                for (String param : cryptoInfoBean.getParams()) {
                    //$.param/$.param1/$.param2
                    String path = "$." + param;
                    String readValue;
                    Object text;
                    try {
                        //读取注解的值
                        text = JsonPath.read(jsonstr, path);
                    } catch (Exception e) {
                        // A param whose path cannot be read is skipped rather than rejecting the
                        // request.
                        ENCRYPT_LOGGER.debug("无法从请求体中解析到注解标注的值，请检查注解参数，按照JsonPath结构定制注解！可以在线测试JsonPath：https://jsonpath.com/");
                        continue;
                    }

                    // StringUtils.isEmpty is true for null or an empty string, so such values are
                    // left as they are.
                    if (StringUtils.isEmpty(text)) {
                        ENCRYPT_LOGGER.debug("从请求体中没有获取到注解标注的值，请检查注解参数");
                    } else {
                        //检测 JsonPath 是否标注了数组
                        //数组规则：
                        // $.key[*]
                        // $.key[*].k1.k2
                        // $.key[*].k1
                        if (path.contains("[*]")) {
                            //截取 JsonPath 中 $.key
                            String arrayPath = path.split("\\[\\*]")[0];
                            //定义一个游标，控制数组索引
                            int idx = 0, total;
                            JSONArray array;
                            // Reading the part before [*] checks that it is an array and gives its
                            // length; for "$.items[*].card" this reads "$.items".
                            try {
                                array = result.read(arrayPath);
                                total = array.size();
                            } catch (Exception e) {
                                ENCRYPT_LOGGER.debug("{} 中 {} 并不是一个数组，请检查注解是否正确！", path, arrayPath);
                                continue;
                            }
                            // A [*] path makes JsonPath return the list of matched values, so this
                            // holds only the elements that have the field, in array order.
                            array = (JSONArray) text;
                            // Example: items has 3 elements and only 0 and 2 have card, so text is
                            // [c0, c2]; i=0 decrypts array[0] into items[0].card and idx becomes
                            // 1, i=1 is skipped, i=2 decrypts array[1] into items[2].card.
                            for (int i = 0; i < total; i++) {
                                //将 * 替换为 具体的数组中的下标
                                try {
                                    // Probing the concrete path skips elements that lack the field
                                    // without advancing idx, keeping idx in step with the matched
                                    // list.
                                    result.read(path.replace("*", String.valueOf(i)));
                                } catch (Exception e) {
                                    ENCRYPT_LOGGER.debug("请求体中不存在 ==> {}", path.replace("*", String.valueOf(i)));
                                    continue;
                                }

                                try {
                                    readValue = new String(CryptoUtil.decryptData(
                                            //使用 array.get(idx) 而不是 array.get(i)：
                                            //业务数组中可能缺失个别元素，此时如果直接使用 * 的id将会导致异常
                                            array.get(idx).toString().getBytes(StandardCharsets.UTF_8),
                                            cryptoInfoBean,
                                            secretKeyResolver
                                    ), StandardCharsets.UTF_8);

                                    // The plaintext replaces the ciphertext at the concrete index,
                                    // so the reserialized document carries it.
                                    result.set(path.replace("*", String.valueOf(i)), readValue);
                                    //每解密成功一个值，游标向后滚动一个元素，防止因业务数组中少元素时无法获取到正确对应的值
                                    idx++;
                                } catch (Exception e) {
                                    ENCRYPT_LOGGER.debug("参数 {} 解密异常", param);
                                    // One failed element rejects the whole request instead of
                                    // handing ciphertext to the handler.
                                    throw new HttpMessageNotReadableException("参数 " + param + " 解密异常", inputMessage);
                                }
                            }
                        } else {
                            //如果没有数组结构，则直接进行解密操作
                            try {
                                try {
                                    result.read(path);
                                } catch (Exception e) {
                                    ENCRYPT_LOGGER.debug("请求体中不存在 ==> {}", path);
                                    continue;
                                }

                                // Non-string values are decrypted from their toString() form.
                                readValue = new String(CryptoUtil.decryptData(
                                        text.toString().getBytes(StandardCharsets.UTF_8),
                                        cryptoInfoBean,
                                        secretKeyResolver
                                ), StandardCharsets.UTF_8);
                            } catch (Exception e) {
                                ENCRYPT_LOGGER.debug("参数 {} 解密异常", param);
                                throw new HttpMessageNotReadableException("参数 " + param + " 解密异常", inputMessage);
                            }
                            //将解密的数据写回请求体
                            result.set(path, readValue);
                        }
                    }
                }
                // The document is reserialized; params that were missing or empty keep their
                // original values.
                InputStream inputStream = new ByteArrayInputStream(result.jsonString().getBytes(StandardCharsets.UTF_8));
                return new DecryptHttpInputMessage(inputStream, inputMessage.getHeaders());
            }
            //检测是否存在jsonKey的解密元素
            //如果业务定义了解密key的名字，则获取指定key的value，如果没有则直接对请求数据整体进行解密
            //检测业务定义的 Body-Key
            String bodyJsonKey = properties.getBodyJsonKey();
            if (StringUtils.isEmpty(bodyJsonKey)) {
                try {
                    decryptedBody = CryptoUtil.decryptData(bodyByteArray, cryptoInfoBean, secretKeyResolver);

                } catch (Exception e) {
                    ENCRYPT_LOGGER.debug("请求体解密异常");
                    throw new HttpMessageNotReadableException("请求体解密异常", inputMessage);
                }
            } else {
                decryptedBody = null;
                Object content;
                try {
                    // A missing key rejects the request rather than passing the body on
                    // undecrypted.
                    content = JsonPath.read(new String(bodyByteArray, StandardCharsets.UTF_8), "$." + bodyJsonKey);
                } catch (Exception e) {
                    ENCRYPT_LOGGER.debug("请求体中不存在 ==> {}", bodyJsonKey);
                    throw new HttpMessageNotReadableException("请求体中不存在 " + bodyJsonKey, inputMessage);
                }
                // A null value under the key leaves decryptedBody null: the new body is empty.
                if (content != null) {
                    try {
                        decryptedBody = CryptoUtil.decryptData(
                                content.toString().getBytes(StandardCharsets.UTF_8),
                                cryptoInfoBean,
                                secretKeyResolver
                        );
                    } catch (Exception e) {
                        ENCRYPT_LOGGER.debug("请求体 {} 解密异常", bodyJsonKey);
                        throw new HttpMessageNotReadableException("请求体 " + bodyJsonKey + " 解密异常", inputMessage);
                    }
                }
            }
            InputStream inputStream;
            // Only a null value under the body key reaches this branch.
            if (decryptedBody == null) {
                ENCRYPT_LOGGER.debug("请求体解密结果为空");
                inputStream = StreamUtils.emptyInput();
            } else {
                inputStream = new ByteArrayInputStream(decryptedBody);
            }
            // Only the body changes; the original request headers are reused.
            return new DecryptHttpInputMessage(inputStream, inputMessage.getHeaders());
        } catch (HttpMessageNotReadableException e) {
            throw e;
        } catch (Exception e) {
            ENCRYPT_LOGGER.debug("请求数据解密方法异常，请联系开发人员排查");
            // The cause is kept so the underlying error stays visible to exception handlers.
            throw new HttpMessageNotReadableException("请求数据解密方法异常", e, inputMessage);
        }
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // No post-processing: the converted object is returned as is.
        return body;
    }

    /**
     * The container supplies both dependencies through this constructor.
     */
    public DecryptRequestBodyAdvice(EncryptProperties properties, ISecretKeyResolver secretKeyResolver) {
        this.properties = properties;
        this.secretKeyResolver = secretKeyResolver;
    }
}
