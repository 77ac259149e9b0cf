/*
 * Declares the shared security beans in one place, so each is created once and injected wherever
 * it is needed. The authentication manager combines the injected user details service with the
 * password encoder bean. The JWT converter gets its signing key from configuration when the
 * context starts.
 */
package com.ralvetro.qacoverage.rest.oauth2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;

/**
 * Security beans the OAuth2 configuration, the controllers and the services autowire: password
 * encoder, authentication manager, JWT converter and token enhancer; it also turns on the
 * {@code @PreAuthorize} checks.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityBeansConfiguration {

    /**
     * Resolved from the property at startup; because no default is given, a missing property stops
     * the context from starting.
     */
    @Value("${oauth.jwt.signing.key}")
    private String jwtSigningKey;

    /**
     * Encodes user passwords and the OAuth client secret.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt salts each hash, so encoding the same password twice gives different strings;
        // compare with matches, never with equals.
        return new BCryptPasswordEncoder();
    }

    /**
     * Authenticates the password grant against the users of the database.
     */
    @Bean
    public AuthenticationManager authenticationManager(UserDetailsService userDetailsService, PasswordEncoder passwordEncoder) {
        // The provider loads the user by name and checks the password with the encoder; the
        // ProviderManager holds only this provider, so a failure here rejects the login.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        return new ProviderManager(provider);
    }

    /**
     * Signs the access tokens with the key WebSocketSecurityConfig verifies them with.
     */
    @Bean
    public JwtAccessTokenConverter jwtAccessTokenConverter() {
        JwtAccessTokenConverter converter = new JwtAccessTokenConverter();
        // A plain string key gives a MAC signature, so verifying a token needs this same value.
        converter.setSigningKey(jwtSigningKey);
        return converter;
    }

    /**
     * Adds the user, account and licence information to each token.
     */
    @Bean
    public TokenEnhancer tokenEnhancer() {
        // A new instance is returned; being a singleton bean, it is shared by every token request.
        return new AccessTokenUtils();
    }
}
