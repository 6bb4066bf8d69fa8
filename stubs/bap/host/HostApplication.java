/*
 * Stand-in for the host platform that loads the plug-in: a Spring Boot application that imports
 * EncryptConfiguration. Its handlers are in EchoController.
 */
package bap.host;

import bap.plugins.encrypt.config.EncryptConfiguration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import(EncryptConfiguration.class)
public class HostApplication {

    public static void main(String[] args) {
        SpringApplication.run(HostApplication.class, args);
    }
}
