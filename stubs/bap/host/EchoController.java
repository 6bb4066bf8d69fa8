/*
 * Stand-in for the host platform's handlers: each one hands back what the plug-in gave it.
 */
package bap.host;

import bap.core.formbean.Page;
import bap.plugins.encrypt.annotation.decrypt.Decrypt;
import bap.plugins.encrypt.annotation.encrypt.Encrypt;
import bap.plugins.encrypt.enums.EncryptType;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EchoController {

    @Decrypt(EncryptType.AES)
    @Encrypt(EncryptType.AES)
    @PostMapping("/echo/aes")
    public String aes(@RequestBody String body) {
        return body;
    }

    @Decrypt(EncryptType.DES)
    @Encrypt(EncryptType.DES)
    @PostMapping("/echo/des")
    public String des(@RequestBody String body) {
        return body;
    }

    @Decrypt(EncryptType.RSA)
    @Encrypt(EncryptType.RSA)
    @PostMapping("/echo/rsa")
    public String rsa(@RequestBody String body) {
        return body;
    }

    @Decrypt(EncryptType.SM2)
    @Encrypt(EncryptType.SM2)
    @PostMapping("/echo/sm2")
    public String sm2(@RequestBody String body) {
        return body;
    }

    @Decrypt(EncryptType.SM4)
    @Encrypt(EncryptType.SM4)
    @PostMapping("/echo/sm4")
    public String sm4(@RequestBody String body) {
        return body;
    }

    @Decrypt(params = {"name", "phones[*]"})
    @Encrypt(params = {"name"})
    @PostMapping("/echo/fields")
    public String fields(@RequestBody String body) {
        return body;
    }

    @GetMapping("/param")
    public String param(@Decrypt String phone) {
        return phone;
    }

    @Decrypt(params = {"name", "address.city"})
    @GetMapping("/user")
    public User user(User user) {
        return user;
    }

    @Decrypt(params = {"name"})
    @GetMapping("/page")
    public Page page(Page page) {
        return page;
    }

    public static class User {
        private String name;
        private int age;
        private Address address;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public Address getAddress() {
            return address;
        }

        public void setAddress(Address address) {
            this.address = address;
        }
    }

    public static class Address {
        private String city;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }
}
