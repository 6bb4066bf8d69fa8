/*
 * Wires the encryption support into a Spring context. It imports the MVC parameter configuration
 * and the two body advice classes, and defines the properties, key resolver and ObjectMapper
 * beans. The settings are read once from encrypt.properties into an EncryptProperties bean. Spring
 * then passes that bean to the key resolver bean and, through EncryptParamConfiguration, to the
 * parameter resolver.
 */
package bap.plugins.encrypt.config;

import bap.plugins.encrypt.core.DecryptRequestBodyAdvice;
import bap.plugins.encrypt.core.DefaultSecretKeyResolver;
import bap.plugins.encrypt.core.EncryptResponseBodyAdvice;
import bap.plugins.encrypt.core.ISecretKeyResolver;
import bap.util.properties.PropertiesUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({EncryptParamConfiguration.class, DecryptRequestBodyAdvice.class, EncryptResponseBodyAdvice.class})
public class EncryptConfiguration {

    // Spring passes in the EncryptProperties bean defined below, so the key resolver reads the
    // same settings as the rest of the plugin.
    @Bean
    public ISecretKeyResolver secretKeyResolver(EncryptProperties encryptProperties) {
        return new DefaultSecretKeyResolver(encryptProperties);
    }

    @Bean
    public EncryptProperties initEncryptProperties() {

        // Properties.getProperty returns null for any absent key given without a default, so a
        // missing key setting leaves that key null in the built properties; only the two JSON
        // field names fall back to "data".
        Properties props = PropertiesUtil.getProperties("encrypt.properties");
        return EncryptProperties.builder()
                .bodyJsonKey(props.getProperty("security.api.encrypt.body-json-key", "data"))
                .respDataKey(props.getProperty("security.api.encrypt.resp-data-key", "data"))
                .aesKey(props.getProperty("security.api.encrypt.aes-key"))
                .desKey(props.getProperty("security.api.encrypt.des-key"))
                .rsaPrivateKey(props.getProperty("security.api.encrypt.rsa-private-key"))
                .sm4Key(props.getProperty("security.api.encrypt.sm4-key"))
                .sm2OwnPrivateKey(props.getProperty("security.api.encrypt.sm2-own-private-key"))
                .sm2OtherPublicKey(props.getProperty("security.api.encrypt.sm2-other-public-key"))
                .build();
    }

    @Bean
    public ObjectMapper initObjectMapper() {
        return new ObjectMapper();
    }

}
