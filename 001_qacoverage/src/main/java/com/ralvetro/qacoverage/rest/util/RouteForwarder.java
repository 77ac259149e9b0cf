/*
 * Registers index.html as the page served for every 404 response, so request paths the server
 * cannot map return that page instead of the default error page.
 */
package com.ralvetro.qacoverage.rest.util;

import org.springframework.boot.web.server.ErrorPage;
import org.springframework.boot.web.server.ErrorPageRegistrar;
import org.springframework.boot.web.server.ErrorPageRegistry;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;

/**
 * Error page configuration
 */
@Configuration
public class RouteForwarder implements ErrorPageRegistrar {

    /**
     * Register the index.html page as the not found error page
     * @param registry the error page registry
     */
    public void registerErrorPages(ErrorPageRegistry registry) {
        // The forward happens through the error-page mechanism, so the response keeps the
        // not-found status while its body is the index page.
        registry.addErrorPages(new ErrorPage(HttpStatus.NOT_FOUND, "/index.html"));
    }

}
