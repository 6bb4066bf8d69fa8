package bap.plugins.encrypt.annotation.decrypt;

import bap.plugins.encrypt.enums.EncryptType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method whose request body or parameters are decrypted, or a single request
 * parameter to decrypt. params lists JsonPath fields (body) or bean properties (parameters).
 */
@Documented
@Target({ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Decrypt {

    EncryptType value() default EncryptType.AES;

    String[] params() default {};
}
