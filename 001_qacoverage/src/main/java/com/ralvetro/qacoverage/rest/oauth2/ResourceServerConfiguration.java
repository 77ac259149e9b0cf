package com.ralvetro.qacoverage.rest.oauth2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.web.access.AccessDeniedHandler;

@Configuration
@EnableResourceServer
public class ResourceServerConfiguration extends ResourceServerConfigurerAdapter {
    @Autowired
    private Http401UnauthorizedEntryPoint http401UnauthorizedEntryPoint;

    /**
     * Typed as the interface, so Spring needs exactly one AccessDeniedHandler bean to fill it.
     */
    @Autowired
    private AccessDeniedHandler http403UnauthorizedEntryPoint;

    // Resources.
    private static final String RESOURCE_ID = "qacoverage-rest-api";

    @Override
    public void configure(ResourceServerSecurityConfigurer resources) {
        // stateless(false) lets authentication already in the security context be accepted, not
        // only a bearer token.
        resources.resourceId(RESOURCE_ID).stateless(false);
    }

    private static final String[] AUTH_WHITELIST = {
        "/v2/api-docs",        
        "/swagger-resources",
        "/swagger-resources/**",
        "/configuration/ui",
        "/configuration/security",
        "/swagger-ui.html",
        "/webjars/**",
        "/api/user/login",
        "/api/user/on-premise/login",
        "/api/user/refresh-token",
        "/api/on-premise/account/activation",
        "/api/password/**",
        "/api/sprint-socket/**",
        "/api/register/**",
        "/api/on-premise/register/**",
        "/api/package/check/**",
        "/api/package/webTag/**",
        "/api/package/all/**",
        "/api/on-premise/package/check/**",
        "/api/on-premise/package/webTag/**",
        "/api/on-premise/package/all/**",
        "/api/on-premise/license/activate/off-line",
        "/api/on-premise/license/activate/on-line",
        "/api/on-premise/license/configure",
        "/api/billing/webhook/**",
        "/api/jira-connector/**",
        "/api/test-run/jenkins/webhook/**",
        "/api/server/**",
        "/api/topic-search/test",
        "/api/user/forget-account",
        "/instances/**" ,
        "/actuator/**"
	};

    @Override
    public void configure(HttpSecurity http) throws Exception {
        http.csrf().disable();
        

        http.authorizeRequests()
                .antMatchers(AUTH_WHITELIST).permitAll()
                .antMatchers("/api/**").authenticated()
                .anyRequest().permitAll()
                .and().exceptionHandling().authenticationEntryPoint(http401UnauthorizedEntryPoint)
                .and().exceptionHandling().accessDeniedHandler(http403UnauthorizedEntryPoint);

        // Turning the default headers off leaves only X-Frame-Options SAMEORIGIN, so pages can be
        // framed only by the same origin.
        http.headers().defaultsDisabled().frameOptions().sameOrigin();
        
    }
    
}
