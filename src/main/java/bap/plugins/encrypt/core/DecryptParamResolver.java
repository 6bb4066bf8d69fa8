/*
 * Resolves controller method arguments from request parameters that arrive encrypted.
 * supportsParameter accepts a parameter carrying an annotation whose type name contains that of
 * Decrypt, or a method carrying Decrypt. resolveArgument then either decrypts one named request
 * parameter into a simple value, or builds a bean from the parameter map and decrypts only the
 * fields named in the annotation's params. The cipher type and key come from the shared
 * ISecretKeyResolver, and every decryption goes through CryptoUtil.decryptData. Decryption
 * failures surface as DecryptBodyFailException; other failures fall back to the raw value or
 * become IllegalStateException, depending on the path.
 */
package bap.plugins.encrypt.core;

import bap.plugins.encrypt.annotation.decrypt.Decrypt;
import bap.plugins.encrypt.bean.CryptoInfoBean;
import bap.plugins.encrypt.config.EncryptProperties;
import bap.plugins.encrypt.enums.EncryptType;
import bap.plugins.encrypt.exception.DecryptBodyFailException;
import bap.plugins.encrypt.util.CryptoUtil;

import cn.hutool.core.annotation.AnnotationUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.apache.commons.beanutils.ConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class DecryptParamResolver implements HandlerMethodArgumentResolver {

    private final EncryptProperties encryptProperties;
    private final ObjectMapper objectMapper;
    private final ISecretKeyResolver secretKeyResolver;
    private final Logger ENCRYPT_LOGGER = LoggerFactory.getLogger("EncryptLogger");
    // Setter parameter types that are filled directly from request parameters
    private final List<String> paramTypes = Arrays.asList("int", "long", "short", "byte", "boolean", "char", "double", "float", "java.lang.String",
            "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Boolean","java.lang.Float", "java.lang.Double", "java.lang.Character");


    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        for (Annotation parameterAnnotation : parameter.getParameterAnnotations()) {
            // Matches by text, so any annotation whose fully qualified name contains Decrypt's
            // name qualifies, for example one named Decrypt followed by further letters in the
            // same package.
            if(parameterAnnotation.annotationType().getName().contains("bap.plugins.encrypt.annotation.decrypt.Decrypt")){
                return true;
            }
        }
        // Otherwise the method itself, which getAnnotatedElement returns for a method parameter,
        // must carry Decrypt as hutool's AnnotationUtil finds it.
        return AnnotationUtil.hasAnnotation(parameter.getAnnotatedElement(), Decrypt.class);
    }

    @Override
    public Object resolveArgument(MethodParameter methodParameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        Annotation[] parameterAnnotations = methodParameter.getParameterAnnotations();
        // Any annotation on the parameter, not only a Decrypt one, sends it down this single-value
        // path; unannotated parameters reach this method only through a method-level Decrypt and
        // use the bean path below.
        if(parameterAnnotations.length>0){
            // The request parameter is looked up under the Java parameter name; an absent or empty
            // value resolves to null.
            String text = webRequest.getParameter(methodParameter.getParameterName());
            if (StringUtils.isEmpty(text)){
                ENCRYPT_LOGGER.debug("请求参数 {} 为空", methodParameter.getParameterName());
                return null;
            }
            try {
                // Stays empty when no annotation matches; otherwise it holds the last matching
                // annotation's type name, from which the key resolver picks the cipher type and
                // key.
                String annotationName = "";
                for (Annotation parameterAnnotation : parameterAnnotations) {
                    if(parameterAnnotation.annotationType().getName().contains("bap.plugins.encrypt.annotation.decrypt.Decrypt")){
                        annotationName = parameterAnnotation.annotationType().getName();
                    }
                }
                EncryptType encryptType = secretKeyResolver.getEncryptType(annotationName);
                String secretKey = secretKeyResolver.getSecretKey(annotationName);
                String[] params = new String[0];
                CryptoInfoBean infoBean = new CryptoInfoBean(encryptType, secretKey, params);
                byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
                byte[] decryptData;
                try {
                    decryptData = CryptoUtil.decryptData(textBytes, infoBean, secretKeyResolver);
                }catch (Exception e){
                    ENCRYPT_LOGGER.debug("参数 {} 解密异常", methodParameter.getParameterName());
                    throw new DecryptBodyFailException("请求参数解密异常");
                }
                // ConvertUtils turns the plaintext into the declared type, e.g. "42" for an
                // Integer parameter becomes 42.
                return ConvertUtils.convert(new String(decryptData,StandardCharsets.UTF_8), methodParameter.getParameterType());
            } catch (DecryptBodyFailException e){
                // Rethrown as is, so the generic handler below does not turn a decryption failure
                // into the raw-text fallback.
                throw e;
            } catch (Exception e){
                ENCRYPT_LOGGER.debug("请求数据解密方法异常，请联系开发人员排查");
                // Any other failure, such as in the key resolver or in conversion, hands the
                // controller the undecrypted request text.
                return text;
            }
        }
        try {
            // With no parameter annotation, the Decrypt settings come from the method: value gives
            // the cipher type and params names the request parameters to decrypt.
            Decrypt decrypt = AnnotatedElementUtils.getMergedAnnotation(methodParameter.getAnnotatedElement(), Decrypt.class);
            String secretKey = secretKeyResolver.getSecretKey(decrypt);
            List<String> paramList = Arrays.asList(decrypt.params());
            CryptoInfoBean cryptoInfoBean = new CryptoInfoBean(decrypt.value(), secretKey, decrypt.params());

            String typeName = methodParameter.getParameterType().getName();
            String superName = methodParameter.getParameterType().getSuperclass().getName();
            Class<?> beanClass = Class.forName(typeName);
            Map<String, String[]> paramMap = webRequest.getParameterMap();
            // Types that are, or directly extend, the Page form bean take a separate path in which
            // only searchCondition entries are decrypted; every other type goes through
            // getInstance.
            if("bap.core.formbean.Page".equals(typeName)||"bap.core.formbean.Page".equals(superName)){
                Object instance = beanClass.newInstance();
                Method[] methods = beanClass.getMethods();
                for (Method value : methods) {
                    String name = value.getName();
                    if (name.startsWith("set")){
                        // Setter names map to request parameter names by lowercasing the fourth
                        // letter, e.g. setPageSize reads pageSize; only the first value of a
                        // repeated parameter is used.
                        String attrName = name.substring(3, 4).toLowerCase() + name.substring(4);
                        String[] columns = paramMap.get(attrName);
                        if(columns!=null&&columns.length>0){
                            Class<?> parameterType = value.getParameterTypes()[0];
                            Method method = beanClass.getMethod(name, parameterType);
                            // searchCondition is a JSON array; decrypt searchVal of the listed searchPro entries
                            if("searchCondition".equals(attrName)){
                                DocumentContext parse = JsonPath.parse(columns[0]);
                                JSONArray array = parse.json();
                                if(array.size()>0){
                                    for (int j = 0; j < array.size(); j++) {
                                        // Entries are handled by index: with params {"phone"}, an
                                        // entry {"searchPro":"phone","searchVal":cipher} has its
                                        // searchVal replaced by the plaintext, and entries for
                                        // other searchPro values are kept unchanged.
                                        Object searchPro = parse.read("$.[" + j + "].searchPro");
                                        if(paramList.contains(searchPro)){
                                            Object searchVal = parse.read("$.[" + j + "].searchVal");
                                            byte[] decryptData;
                                            try {
                                                decryptData = CryptoUtil.decryptData(searchVal.toString().getBytes(StandardCharsets.UTF_8), cryptoInfoBean, secretKeyResolver);
                                            }catch (Exception e){
                                                ENCRYPT_LOGGER.debug("参数 {} 解密异常", searchPro);
                                                throw new DecryptBodyFailException("请求参数解密异常");
                                            }
                                            String proVal = new String(decryptData,StandardCharsets.UTF_8);
                                            parse.set("$.[" + j + "].searchVal", proVal);
                                        }
                                    }
                                    // The edited document is serialised back to a string and
                                    // converted to the setter's type, so the Page receives the
                                    // JSON text with plaintext values.
                                    Object obj = ConvertUtils.convert(parse.jsonString(), parameterType);
                                    method.invoke(instance, obj);
                                }else {
                                    Object obj = ConvertUtils.convert(columns[0], parameterType);
                                    method.invoke(instance, obj);
                                }
                            }else {
                                Object obj = ConvertUtils.convert(columns[0], parameterType);
                                method.invoke(instance, obj);
                            }
                        }
                    }
                }
                return instance;
            }else{
                // Nested fields are read from parameters prefixed by their path, starting from an
                // empty prefix at the top level.
                return getInstance(cryptoInfoBean, beanClass, paramList,paramMap,"");
            }
        }catch (DecryptBodyFailException e){
            throw e;
        }catch (Exception e){
            // Reflection, JSON or conversion errors end here and fail the request instead of
            // handing the controller a partly filled bean.
            ENCRYPT_LOGGER.debug("请求数据解密方法异常，请联系开发人员排查");
            throw new IllegalStateException("请求数据解密方法异常", e);
        }
    }


    /**
     * Builds a new instance of beanClass with its no-arg constructor and fills it through every
     * public setter, inherited ones included. parentAttrName is the dotted path of the bean being
     * filled, e.g. "address." for an address field, and it is prefixed to each field name for both
     * the request lookup and the params check.
     */
    private Object getInstance(CryptoInfoBean cryptoInfoBean, Class<?> beanClass, List<String> paramList, Map<String, String[]> paramMap,String parentAttrName)
            throws InstantiationException, IllegalAccessException, InvocationTargetException {
        Object instance = beanClass.newInstance();
        Method[] methods = beanClass.getMethods();
        for (Method method : methods) {
            String name = method.getName();
            if(name.startsWith("set")){
                Class<?>[] parameterTypes = method.getParameterTypes();
                if(parameterTypes.length==0){continue;}
                Class<?> parameterType = parameterTypes[0];
                String parameterTypeName = parameterType.getName();
                String attrName = method.getName().substring(3,4).toLowerCase()+method.getName().substring(4);
                // Enum setters are skipped, so this resolver never binds enum fields.
                if(parameterType.isEnum()){continue;}
                if(paramTypes.contains(parameterTypeName)){
                    String[] columns = paramMap.get(parentAttrName+attrName);
                    if(columns==null||columns.length==0){
                        continue;
                    }
                    // The params entry must match the full dotted path, so "city" alone does not
                    // select address.city.
                    if(paramList.contains(parentAttrName+attrName)){
                        try {
                            method.invoke(instance, ConvertUtils.convert( new String(CryptoUtil.decryptData(columns[0].getBytes(StandardCharsets.UTF_8), cryptoInfoBean, secretKeyResolver),StandardCharsets.UTF_8), parameterType));
                        }catch (Exception e){
                            // Logged at error level with the cause, unlike the other paths, then
                            // rethrown as a DecryptBodyFailException that resolveArgument passes
                            // through.
                            ENCRYPT_LOGGER.error("请求参数解密异常", e);
                            throw new DecryptBodyFailException("请求参数解密异常");
                        }
                    }else {
                        method.invoke(instance, ConvertUtils.convert( columns[0], parameterType));
                    }
                }else if (parameterTypeName.equals("java.util.List")) {
                    // List fields are skipped, so collections are never bound here.
                    continue;
                }else if (parameterType != beanClass || paramMap.keySet().stream().anyMatch(key -> key.startsWith(parentAttrName + attrName + "."))) {
                    // nested bean: its request parameters are prefixed with "attrName."; one of the
                    // bean's own type only when such parameters are sent, and a type that cannot be
                    // instantiated (interface, abstract, no no-arg constructor) is left unset
                    Object childInstance;
                    try {
                        // Without the same-type test, a field of the bean's own type would recurse
                        // with an ever longer prefix and never stop.
                        childInstance = getInstance(cryptoInfoBean,parameterType , paramList,paramMap,parentAttrName+attrName+".");
                    } catch (InstantiationException e) {
                        // Only InstantiationException is absorbed; IllegalAccessException, raised
                        // for a non-public constructor, propagates to resolveArgument.
                        continue;
                    }
                    // Even when no parameter under the prefix was sent, such a field holds an
                    // empty instance rather than null.
                    method.invoke(instance,childInstance);
                }
            }
        }
        return instance;
    }

    public DecryptParamResolver(EncryptProperties encryptProperties, ObjectMapper objectMapper,
                                ISecretKeyResolver secretKeyResolver) {
        this.encryptProperties = encryptProperties;
        this.objectMapper = objectMapper;
        this.secretKeyResolver = secretKeyResolver;
    }
}
