/*
 * Spring MVC response-body advice that encrypts the return value of handlers annotated with
 * @Encrypt before the message converter writes it. beforeBodyWrite gets crypto settings from
 * CryptoUtil.getEncryptInfo and parses the body as JSON, first from toString() and otherwise
 * through Jackson. It then either encrypts the listed JsonPath fields in place or encrypts the
 * whole document, returning that ciphertext bare or wrapped under the configured response data
 * key. Encryption failures raise EncryptBodyFailException, while null bodies, missing settings and
 * bodies that cannot become JSON are returned unchanged.
 */
package bap.plugins.encrypt.core;

import bap.plugins.encrypt.annotation.encrypt.Encrypt;
import bap.plugins.encrypt.bean.CryptoInfoBean;
import bap.plugins.encrypt.config.EncryptProperties;
import bap.plugins.encrypt.exception.EncryptBodyFailException;
import bap.plugins.encrypt.util.CryptoUtil;
import bap.plugins.encrypt.util.DataTypeUtil;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@Order(1)
@ControllerAdvice
@SuppressWarnings("NullableProblems")
public class EncryptResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    private final EncryptProperties properties;
    /**
     * Serializes bodies whose toString() does not parse as JSON.
     */
    private final ObjectMapper objectMapper;
    private final ISecretKeyResolver secretKeyResolver;

    private final Logger ENCRYPT_LOGGER = LoggerFactory.getLogger("EncryptLogger");

    /**
     * 决定哪些数据需要被处理
     */
    @Override
    public boolean supports(MethodParameter returnType, Class converterType) {
        // For a return value the annotated element is the handler method, so the method must carry
        // @Encrypt.
        return AnnotationUtil.hasAnnotation(returnType.getAnnotatedElement(), Encrypt.class);
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {

        try {
            //如果返回的数据为空
            if (body == null) {
                ENCRYPT_LOGGER.debug("响应体为空，跳过不做处理");
                return null;
            }

            //获取加密注解相关信息
            CryptoInfoBean cryptoInfoBean = CryptoUtil.getEncryptInfo(returnType, properties, secretKeyResolver);

            // Without settings the response is sent unchanged.
            if (cryptoInfoBean == null) {
                ENCRYPT_LOGGER.debug("无法加载到加密信息，请检查插件相关配置是否完善。具体配置信息可以查看知识库：http://kb.example/document/index?document_id=1182");
                return body;
            }

            //尝试解析响应体数据结构
            DocumentContext result;
            String respStr;
            try {
                // A String body that is already JSON text parses here; when toString() is not
                // JSON, the catch serializes the body with the ObjectMapper and parses that
                // instead.
                result = JsonPath.parse(body.toString());
            } catch (Exception e) {
                try {
                    respStr = objectMapper.writeValueAsString(body);
                    result = JsonPath.parse(respStr);
                } catch (Exception e1) {
                    ENCRYPT_LOGGER.debug("响应体JSON转换异常，请检查响应体结构\n/***************** 响应体内容 *****************/\n{}\n/***************** 响应体内容 *****************/", body);
                    return body;
                }
            }

            //获取配置中的响应数据key名称
            String respDataKey = properties.getRespDataKey();

            // Field mode mirrors the request side: each param is a JsonPath suffix whose value is
            // replaced by its ciphertext while the rest stays readable.
            if (cryptoInfoBean.getParams().length > 0) {
                for (String param : cryptoInfoBean.getParams()) {
                    String path = "$." + param;
                    Object text;
                    try {
                        text = result.read(path);
                    } catch (Exception e) {
                        ENCRYPT_LOGGER.debug("无法从响应结构体中解析到注解标注的值，请检查注解参数，按照JsonPath结构定制注解！可以在线测试JsonPath：https://jsonpath.com/");
                        continue;
                    }

                    // Null or empty values are left unencrypted.
                    if (StringUtils.isEmpty(text)) {
                        ENCRYPT_LOGGER.debug("从响应结构体中没有获取到注解标注的值，请检查注解参数");
                    } else {
                        if (path.contains("[*]")) {
                            //截取 JsonPath 中 $.key
                            String arrayPath = path.split("\\[\\*]")[0];
                            //定义一个游标，控制数组索引
                            int idx = 0, total;
                            JSONArray array;
                            try {
                                // Reading the part before [*] checks that it is an array and gives
                                // its length; for "$.list[*].id" this reads "$.list".
                                array = result.read(arrayPath);
                                total = array.size();
                            } catch (Exception e) {
                                ENCRYPT_LOGGER.debug("{} 中 {} 并不是一个数组，请检查注解是否正确！", path, arrayPath);
                                continue;
                            }
                            // text is the list the wildcard matched, so idx walks it while i walks
                            // array indices; with the field at 0 and 2 of 3, i=0 uses array[0],
                            // i=1 is skipped, i=2 uses array[1].
                            array = (JSONArray) text;
                            int i = 0;
                            do {
                                try {
                                    result.read(path.replace("*", String.valueOf(i)));
                                } catch (Exception e) {
                                    ENCRYPT_LOGGER.debug("响应结构体中不存在 ==> {}", path.replace("*", String.valueOf(i)));
                                    // A continue in a do-while jumps to the condition and skips
                                    // the increment at the end, so i must advance here.
                                    i++;
                                    continue;
                                }
                                //将 * 替换为 具体的数组中的下标
                                try {
                                    String readValue = CryptoUtil
                                            .encryptData(array.get(idx).toString().getBytes(StandardCharsets.UTF_8), cryptoInfoBean, secretKeyResolver);
                                    // The ciphertext replaces the value at the concrete index.
                                    result.set(path.replace("*", String.valueOf(i)), readValue);
                                } catch (Exception e) {
                                    // A failure rejects the whole response rather than sending that
                                    // element in plain text.
                                    ENCRYPT_LOGGER.debug("响应结构体中 {} 加密失败，请检查数据", path.replace("*", String.valueOf(i)), e);
                                    throw new EncryptBodyFailException("响应结构体中 " + path.replace("*", String.valueOf(i)) + " 加密失败");
                                }
                                idx++;
                                i++;
                            } while (total > i);
                        } else {
                            //如果没有数组结构，则直接进行加密操作
                            try {
                                String readValue = CryptoUtil
                                        .encryptData(text.toString().getBytes(StandardCharsets.UTF_8), cryptoInfoBean, secretKeyResolver);
                                result.set(path, readValue);
                            } catch (Exception e) {
                                ENCRYPT_LOGGER.debug("响应结构体中 {} 加密失败，请检查数据", path, e);
                                throw new EncryptBodyFailException("响应结构体中 " + path + " 加密失败");
                            }

                        }
                    }

                }
                // A String body goes to the String converter as JSON text, any other body to the
                // JSON converter as the document itself.
                return body instanceof String ? result.jsonString() : result.json();
            }

            // Whole-document mode: the root is read as the type DataTypeUtil reports, and its text
            // form is what gets encrypted.
            final String path = "$";
            final JSONObject rs = new JSONObject();
            byte[] bodyJsonBytes;
            try {
                Object read = result.read(path, DataTypeUtil.getJSONType(result, path));
                // An empty root is returned unencrypted as the parsed document.
                if (StringUtils.isEmpty(read)) {
                    return result.json();
                }
                bodyJsonBytes = read.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                ENCRYPT_LOGGER.debug("响应体获取失败，当前默认加密key为 {}，请检查响应数据格式！", respDataKey);
                throw new EncryptBodyFailException("响应体获取失败");
            }

            //判断是否配置了自定义的响应数据key名称
            if (!StrUtil.isBlank(respDataKey)) {
                try {
                    // The ciphertext is wrapped as {respDataKey: ciphertext}.
                    rs.put(respDataKey, CryptoUtil.encryptData(bodyJsonBytes, cryptoInfoBean, secretKeyResolver));
                } catch (Exception e) {
                    ENCRYPT_LOGGER.debug("响应数据回填失败", e);
                    throw new EncryptBodyFailException("响应数据回填失败");
                }
                // A String body gets the wrapper as JSON text for the String converter; any other
                // body gets the object for the JSON converter.
                return body instanceof String ? rs.toJSONString() : rs;
            } else {
                // Without respDataKey the bare ciphertext string is the response body.
                try {
                    return CryptoUtil.encryptData(bodyJsonBytes, cryptoInfoBean, secretKeyResolver);
                } catch (Exception e) {
                    ENCRYPT_LOGGER.debug("未定义响应数据体key，请检查respDataKey参数", e);
                    throw new EncryptBodyFailException("响应数据加密失败");
                }
            }
        } catch (EncryptBodyFailException e) {
            // Already describes the failure, so it is rethrown rather than replaced by the generic
            // one below.
            throw e;
        } catch (Exception e) {
            // Any other failure is not sent unencrypted either.
            ENCRYPT_LOGGER.debug("响应数据加密方法异常，请联系开发人员排查", e);
            throw new EncryptBodyFailException();
        }
    }

    /**
     * The container supplies the properties, the Jackson mapper and the key resolver through this
     * constructor.
     */
    public EncryptResponseBodyAdvice(EncryptProperties properties, ObjectMapper objectMapper, ISecretKeyResolver secretKeyResolver) {
        this.properties = properties;
        this.objectMapper = objectMapper;
        this.secretKeyResolver = secretKeyResolver;
    }
}
