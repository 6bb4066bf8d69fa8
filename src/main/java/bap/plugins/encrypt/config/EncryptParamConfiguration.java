/*
 * Plugs parameter decryption into Spring MVC. As a WebMvcConfigurer, it adds one
 * DecryptParamResolver to the handler argument resolvers, built from the injected properties,
 * ObjectMapper and key resolver. Every other callback is left empty or returns null, which keeps
 * Spring MVC's own defaults for converters, validation, interceptors, CORS and the rest.
 */
package bap.plugins.encrypt.config;

import bap.plugins.encrypt.core.DecryptParamResolver;
import bap.plugins.encrypt.core.ISecretKeyResolver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.validation.MessageCodesResolver;
import org.springframework.validation.Validator;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class EncryptParamConfiguration implements WebMvcConfigurer {

    private final EncryptProperties encryptProperties;
    private final ObjectMapper objectMapper;
    private final ISecretKeyResolver secretKeyResolver;

    /**
     * Spring supplies these from beans such as those EncryptConfiguration defines; the same key
     * resolver instance is handed to the resolver created below.
     */
    public EncryptParamConfiguration(EncryptProperties encryptProperties, ObjectMapper objectMapper,
                                     ISecretKeyResolver secretKeyResolver) {
        this.encryptProperties = encryptProperties;
        this.objectMapper = objectMapper;
        this.secretKeyResolver = secretKeyResolver;
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // Resolvers added here run after Spring MVC's annotation-based built-in resolvers, so a
        // parameter one of those claims, for example one carrying @RequestParam, never reaches
        // DecryptParamResolver; a new instance is made each time Spring calls this method.
        argumentResolvers.add(new DecryptParamResolver(encryptProperties, objectMapper, secretKeyResolver));
    }

    /**
     * Empty callbacks like this one add nothing, so the matching part of the MVC setup stays as it
     * would be without this configurer.
     */
    @Override
    public void addFormatters(FormatterRegistry registry) {
    }

    /**
     * Leaving the list untouched matters: adding a converter here would replace Spring's default
     * converters rather than extend them.
     */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
    }

    /**
     * Returning null tells Spring MVC to keep its default validator instead of replacing it.
     */
    @Override
    public Validator getValidator() {
        return null;
    }

    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
    }

    @Override
    public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
    }

    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
    }

    @Override
    public void addReturnValueHandlers(List<HandlerMethodReturnValueHandler> returnValueHandlers) {
    }

    @Override
    public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
    }

    @Override
    public void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
    }

    /**
     * Null keeps the default message codes resolver used during data binding.
     */
    @Override
    public MessageCodesResolver getMessageCodesResolver() {
        return null;
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
    }

    @Override
    public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer) {
    }

    @Override
    public void addCorsMappings(CorsRegistry registry) {
    }
}
