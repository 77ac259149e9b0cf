/*
 * Turns every unauthenticated request on a secured resource into a plain 401 error.
 */
package com.ralvetro.qacoverage.rest.oauth2;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * Answers 401 when a protected /api resource is called without a valid access token.
 */
@Component
public class Http401UnauthorizedEntryPoint implements AuthenticationEntryPoint {

    /**
     * Spring Security calls this; authException is ignored, so every cause yields the same
     * message.
     */
    public void commence(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException authException) throws IOException, ServletException {

        // sendError commits the response; nothing may be written to it afterwards.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized: authentication required");
    }

}
