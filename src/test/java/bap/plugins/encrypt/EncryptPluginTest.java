/*
 * Starts the host application with the plug-in and the extra handlers below, then drives requests
 * through MockMvc and checks what comes back. The client side encrypts and decrypts with plain JCE
 * and BouncyCastle, or hutool's SM2, apart from CryptoUtil, so each round trip checks the wire
 * format rather than the plug-in against itself. Tests that need other settings build a standalone
 * MockMvc with their own EncryptProperties, resolver and advices; a few call CryptoUtil and
 * SM4Util directly. Client keys come from the same EncryptProperties bean the plug-in reads.
 */
package bap.plugins.encrypt;

import bap.host.EchoController;
import bap.host.HostApplication;
import bap.plugins.encrypt.annotation.decrypt.Decrypt;
import bap.plugins.encrypt.annotation.encrypt.Encrypt;
import bap.plugins.encrypt.bean.CryptoInfoBean;
import bap.plugins.encrypt.config.EncryptProperties;
import bap.plugins.encrypt.core.DecryptRequestBodyAdvice;
import bap.plugins.encrypt.core.DefaultSecretKeyResolver;
import bap.plugins.encrypt.core.EncryptResponseBodyAdvice;
import bap.plugins.encrypt.core.ISecretKeyResolver;
import bap.plugins.encrypt.enums.EncryptType;
import bap.plugins.encrypt.exception.DecryptBodyFailException;
import bap.plugins.encrypt.exception.EncryptBodyFailException;
import bap.plugins.encrypt.exception.EncryptMethodNotFoundException;
import bap.plugins.encrypt.exception.KeyNotConfiguredException;
import bap.plugins.encrypt.util.CryptoUtil;
import bap.plugins.encrypt.util.smutils.SM4Util;

import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import jakarta.servlet.ServletException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.MethodParameter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest(classes = {HostApplication.class, EncryptPluginTest.TestHandlers.class})
@AutoConfigureMockMvc
class EncryptPluginTest {

    // Plain body that each cipher round trip must give back unchanged.
    private static final String JSON = "{\"name\":\"Li Lei\",\"age\":5}";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private EncryptProperties properties;

    @ParameterizedTest
    @EnumSource(EncryptType.class)
    void echoDecryptsRequestAndEncryptsResponse(EncryptType type) throws Exception {
        // The path is the lowercased type name, so every EncryptType needs an /echo handler in
        // EchoController; the cipher travels under data in the request and comes back under
        // $.data.
        String response = call(post("/echo/" + type.name().toLowerCase()).contentType(APPLICATION_JSON)
                .content("{\"data\":\"" + clientEncrypt(type, JSON) + "\"}"));
        assertEquals(JSON, clientDecrypt(type, JsonPath.read(response, "$.data")));
    }

    @Test
    void paramsDecryptAndEncryptOnlyTheListedFields() throws Exception {
        // Only name and the phone entries are cipher text. /echo/fields decrypts name and
        // phones[*] but encrypts back only name, so the phones come out plain.
        String body = "{\"name\":\"" + aes("Li Lei") + "\",\"phones\":[\"" + aes("131") + "\",\"" + aes("132") + "\"]}";
        DocumentContext response = JsonPath.parse(call(post("/echo/fields").contentType(APPLICATION_JSON).content(body)));
        assertEquals("Li Lei", clientDecrypt(EncryptType.AES, response.read("$.name")));
        assertEquals(List.of("131", "132"), response.read("$.phones"));

        // The second object has no field; list[*].field must pass it by and still decrypt the
        // others, which the strict JSON match checks.
        body = "{\"list\":[{\"field\":\"" + aes("a") + "\"},{\"other\":1},{\"field\":\"" + aes("b") + "\"}]}";
        mvc.perform(post("/test/list").contentType(APPLICATION_JSON).content(body))
                .andExpect(content().json("{\"list\":[{\"field\":\"a\"},{\"other\":1},{\"field\":\"b\"}]}", true));
    }

    @Test
    void badBodyCipherOrMissingDataKeyIsBadRequest() throws Exception {
        // A data value that does not decrypt under the AES key, and a body without the data key,
        // both give 400.
        mvc.perform(post("/echo/aes").contentType(APPLICATION_JSON).content("{\"data\":\"bm90IGNpcGhlcg==\"}"))
                .andExpect(status().isBadRequest());
        mvc.perform(post("/echo/aes").contentType(APPLICATION_JSON).content("{\"other\":\"" + aes(JSON) + "\"}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void withoutJsonKeysTheWholeBodyIsTheCipher() throws Exception {
        // These settings carry the AES key and nothing else, no JSON data key, so the request body
        // is the bare cipher text and so is the reply.
        EncryptProperties settings = EncryptProperties.builder().aesKey(properties.getAesKey()).build();
        ISecretKeyResolver resolver = new DefaultSecretKeyResolver(settings);
        // Standalone setup with hand-built advices, so the context's own settings play no part.
        MockMvc raw = MockMvcBuilders.standaloneSetup(new EchoController(), new TestHandlers())
                .setControllerAdvice(new DecryptRequestBodyAdvice(settings, resolver),
                        new EncryptResponseBodyAdvice(settings, new ObjectMapper(), resolver))
                .build();
        String response = raw.perform(post("/echo/aes").contentType(APPLICATION_JSON).content(aes(JSON)))
                .andReturn().getResponse().getContentAsString();
        assertEquals(JSON, clientDecrypt(EncryptType.AES, response));
        // A handler that returns null under Encrypt still gives 200 with an empty body.
        raw.perform(get("/test/none")).andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    void encryptedObjectsStayJsonObjects() throws Exception {
        // A Map result is written as JSON before it is encrypted, so the whole object decrypts to
        // this text; with params only the name value is cipher text.
        String plain = "{\"name\":\"Li Lei\"}";
        assertEquals(plain, clientDecrypt(EncryptType.AES, JsonPath.read(call(get("/test/object")), "$.data")));
        assertEquals("Li Lei", clientDecrypt(EncryptType.AES, JsonPath.read(call(get("/test/object/fields")), "$.name")));
    }

    @Test
    void encryptionFailuresAreNotSentInPlain() {
        // Settings with a response data key but no cipher keys, so the AES key lookup comes back
        // blank.
        EncryptProperties keyless = EncryptProperties.builder().respDataKey("data").build();
        // A resolver whose Encrypt key lookup throws, standing for a key source that fails.
        ISecretKeyResolver failing = new DefaultSecretKeyResolver(keyless) {
            @Override
            public String getSecretKey(Encrypt annotation) {
                throw new IllegalStateException("key store unavailable");
            }
        };
        // Both a blank key and a throwing lookup must end in EncryptBodyFailException under the
        // ServletException, not in a reply.
        for (ISecretKeyResolver resolver : List.of(new DefaultSecretKeyResolver(keyless), failing)) {
            MockMvc raw = MockMvcBuilders.standaloneSetup(new TestHandlers())
                    .setControllerAdvice(new EncryptResponseBodyAdvice(keyless, new ObjectMapper(), resolver)).build();
            ServletException failure = assertThrows(ServletException.class, () -> raw.perform(get("/test/object/fields")));
            assertInstanceOf(EncryptBodyFailException.class, failure.getCause());
        }
    }

    @Test
    void requestParametersAreDecrypted() throws Exception {
        // A Decrypt String parameter is bound already decrypted; an empty value is passed through
        // as empty.
        mvc.perform(get("/param").param("phone", aes("13800138000"))).andExpect(content().string("13800138000"));
        mvc.perform(get("/param").param("phone", "")).andExpect(content().string(""));
        // Bean binding: name and the nested address.city are decrypted by path, while age, not
        // listed, is bound as sent.
        mvc.perform(get("/user").param("name", aes("Li Lei")).param("age", "5").param("address.city", aes("Beijing")))
                .andExpect(content().json("{\"name\":\"Li Lei\",\"age\":5,\"address\":{\"city\":\"Beijing\"}}", true));
        String city = aes("Beijing");
        // Inside Page.searchCondition an entry is decrypted only when its searchPro is in params:
        // name is, city is not, so city's value comes back as the same cipher text.
        String condition = "[{\"searchPro\":\"name\",\"searchVal\":\"" + aes("Li Lei") + "\"},"
                + "{\"searchPro\":\"city\",\"searchVal\":\"" + city + "\"}]";
        String page = call(get("/page").param("searchCondition", condition));
        // searchCondition is itself JSON text, so it is parsed a second time.
        DocumentContext searchCondition = JsonPath.parse(JsonPath.<String>read(page, "$.searchCondition"));
        assertEquals(List.of("Li Lei", city), searchCondition.read("$[*].searchVal"));

        // A parameter that fails to decrypt throws DecryptBodyFailException, unlike a bad body,
        // which gives 400.
        ServletException failure = assertThrows(ServletException.class,
                () -> mvc.perform(get("/param").param("phone", "bm90IGNpcGhlcg==")));
        assertInstanceOf(DecryptBodyFailException.class, failure.getCause());
    }

    @Test
    void decryptedParametersTakeTheirTypesAndSkipWhatIsNoBean() throws Exception {
        // The decrypted text 5 is converted to Integer before the handler adds one, hence 6.
        mvc.perform(get("/test/number").param("age", aes("5"))).andExpect(content().string("6"));
        // Node refers to itself through parent and has a BigDecimal setter; the request must still
        // bind, with parent.name taken as sent since it is not listed.
        mvc.perform(get("/test/node").param("name", aes("a")).param("parent.name", "b").param("amount", "1"))
                .andExpect(content().json("{\"name\":\"a\",\"parent\":{\"name\":\"b\",\"parent\":null}}", true));
        // Point is a record with no no-argument constructor; the test expects binding to fail with
        // InstantiationException as the cause's cause.
        ServletException failure = assertThrows(ServletException.class, () -> mvc.perform(get("/test/point").param("name", "a")));
        assertInstanceOf(InstantiationException.class, failure.getCause().getCause());
    }

    @Test
    void missingTypeOrKeyIsRefused() throws Exception {
        // No key is set, so every lookup comes back blank, as the KeyNotConfiguredException
        // expected below shows.
        ISecretKeyResolver resolver = new DefaultSecretKeyResolver(EncryptProperties.builder().build());
        byte[] plain = JSON.getBytes(StandardCharsets.UTF_8);
        // A bean with a null type is refused even though it carries a key.
        assertThrows(EncryptMethodNotFoundException.class,
                () -> CryptoUtil.decryptData(plain, new CryptoInfoBean(null, "k", new String[0]), resolver));
        // Parameter index -1 means the return type of EchoController.sm2, whose Encrypt asks for
        // SM2, so the missing key is sm2-other-public-key.
        MethodParameter returnType = new MethodParameter(EchoController.class.getMethod("sm2", String.class), -1);
        CryptoInfoBean info = CryptoUtil.getEncryptInfo(returnType, properties, resolver);
        KeyNotConfiguredException failure = assertThrows(KeyNotConfiguredException.class,
                () -> CryptoUtil.encryptData(plain, info, resolver));
        assertTrue(failure.getMessage().contains("sm2-other-public-key"));
    }

    @Test
    void sm4UtilRoundTripsConfigValues() {
        // getGUID gives a 16-character key; a value that fails to decrypt gives an empty string
        // rather than an exception.
        String key = SM4Util.getGUID();
        assertEquals(16, key.length());
        assertEquals("db-password", SM4Util.decrypt(key, SM4Util.encrypt(key, "db-password")));
        assertEquals("", SM4Util.decrypt(key, "bm90IGNpcGhlcg=="));
    }

    // Asserts 200 and returns the body text.
    private String call(RequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    private String aes(String plain) throws Exception {
        return clientEncrypt(EncryptType.AES, plain);
    }

    /**
     * What a client does: JCE (BouncyCastle for SM4) or hutool's SM2, apart from CryptoUtil.
     */
    private String clientEncrypt(EncryptType type, String plain) throws Exception {
        byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
        // SM2 clients encrypt to the other side's public key while the plug-in decrypts with its
        // own private key, so the test settings must hold the two halves of one pair.
        if (type == EncryptType.SM2) {
            return SmUtil.sm2(null, properties.getSm2OtherPublicKey()).encryptBase64(bytes, KeyType.PublicKey);
        }
        return Base64.getEncoder().encodeToString(clientCipher(type, Cipher.ENCRYPT_MODE).doFinal(bytes));
    }

    private String clientDecrypt(EncryptType type, String cipherText) throws Exception {
        if (type == EncryptType.SM2) {
            // Reads the reply with the own private key, the other half of the pair the plug-in
            // encrypts to.
            return SmUtil.sm2(properties.getSm2OwnPrivateKey(), null).decryptStr(cipherText, KeyType.PrivateKey);
        }
        byte[] plain = clientCipher(type, Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(cipherText));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private Cipher clientCipher(EncryptType type, int mode) throws Exception {
        Key key;
        // Symmetric ciphers use ECB with PKCS5 padding and the setting text's UTF-8 bytes as key,
        // as CryptoUtil does.
        String padding = "/ECB/PKCS5Padding";
        switch (type) {
            case AES:
                key = new SecretKeySpec(properties.getAesKey().getBytes(StandardCharsets.UTF_8), "AES");
                break;
            case DES:
                key = new SecretKeySpec(properties.getDesKey().getBytes(StandardCharsets.UTF_8), "DES");
                break;
            case SM4:
                key = new SecretKeySpec(properties.getSm4Key().getBytes(StandardCharsets.UTF_8), "SM4");
                break;
            // Only RSA lands here, as both callers return early for SM2. The public key is rebuilt
            // from the private key's modulus and public exponent and used in both modes, matching
            // the plug-in's private-key use both ways.
            default:
                KeyFactory factory = KeyFactory.getInstance("RSA");
                RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) factory.generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(properties.getRsaPrivateKey())));
                key = factory.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
                padding = "/ECB/PKCS1Padding";
        }
        // The BouncyCastle provider is passed in directly and supplies SM4; names come out as, for
        // example, SM4/ECB/PKCS5Padding or RSA/ECB/PKCS1Padding.
        Cipher cipher = Cipher.getInstance(type.name() + padding, new BouncyCastleProvider());
        cipher.init(mode, key);
        return cipher;
    }

    // Extra handlers for cases EchoController lacks; SpringBootTest adds them to the context.
    @RestController
    static class TestHandlers {

        /**
         * The body comes back as decrypted, with no Encrypt to wrap it.
         */
        @Decrypt(params = {"list[*].field"})
        @PostMapping("/test/list")
        public String list(@RequestBody String body) {
            return body;
        }

        @Encrypt
        @GetMapping("/test/none")
        public String none() {
            return null;
        }

        @Encrypt
        @GetMapping("/test/object")
        public Map<String, String> object() {
            return Map.of("name", "Li Lei");
        }

        @Encrypt(params = {"name"})
        @GetMapping("/test/object/fields")
        public Map<String, String> objectFields() {
            return Map.of("name", "Li Lei");
        }

        @GetMapping("/test/number")
        public Integer number(@Decrypt Integer age) {
            return age + 1;
        }

        @Decrypt(params = {"name"})
        @GetMapping("/test/node")
        public Node node(Node node) {
            return node;
        }

        @Decrypt(params = {"name"})
        @GetMapping("/test/point")
        public String point(Point point) {
            return point.name();
        }
    }

    record Point(String name) {
    }

    // Refers to itself through parent; setAmount keeps nothing, so amount never shows in the JSON
    // reply.
    public static class Node {
        public String name;
        public Node parent;

        public void setName(String name) {
            this.name = name;
        }

        public void setParent(Node parent) {
            this.parent = parent;
        }

        public void setAmount(BigDecimal amount) {
        }
    }
}
