/*
 * Answers requests that are authenticated but refused by authorization rules with HTTP 403 and a
 * fixed message; ResourceServerConfiguration registers it as the access-denied handler.
 */
package com.ralvetro.qacoverage.rest.oauth2;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;

@Component
public class Http403UnauthorizedEntryPoint implements AccessDeniedHandler {

    public void handle(HttpServletRequest request, HttpServletResponse response,
            AccessDeniedException accessDeniedException) throws IOException, ServletException {

        // sendError hands the response to the container's error handling and needs a response that
        // is not yet committed.
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied For logged User Role");
    }

}
