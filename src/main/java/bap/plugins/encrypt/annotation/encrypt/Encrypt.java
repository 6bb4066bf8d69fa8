package bap.plugins.encrypt.annotation.encrypt;

import bap.plugins.encrypt.enums.EncryptType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method whose returned body is encrypted. params lists the JsonPath fields to
 * encrypt; without them the whole body is encrypted.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Encrypt {

    EncryptType value() default EncryptType.AES;

    String[] params() default {};
}
