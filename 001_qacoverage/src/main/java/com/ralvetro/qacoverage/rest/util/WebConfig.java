/*
 * Sets up Spring MVC for the application by putting every REST controller under the /api prefix
 * and by defining the message source used to translate messages. Controllers that are not
 * annotated with RestController keep their paths unchanged.
 */
package com.ralvetro.qacoverage.rest.util;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web configuration
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    /**
     * Qacoverage application prefix
     */
    public static final String PREFIX = "/api";

    /**
     * Prefix the paths of all rest controllers
     * @param configurer the path match configurer
     */
    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        // Only classes carrying RestController get the prefix, so a controller mapped to "/users"
        // answers at "/api/users".
        configurer.addPathPrefix(PREFIX, c -> c.isAnnotationPresent(RestController.class));
    }

    /**
     * Translator bean
     * @return Resource bundle message source
     */
    @Bean
    public ResourceBundleMessageSource messageSource() {
        final ResourceBundleMessageSource rs = new ResourceBundleMessageSource();
        // Looks up translator/messages.properties and its locale variants on the classpath.
        rs.setBasename("translator/messages");
        rs.setDefaultEncoding("UTF-8");
        // A missing key resolves to the key itself instead of raising an exception, so an
        // untranslated message code still returns a readable value.
        rs.setUseCodeAsDefaultMessage(true);
        return rs;
    }

}
