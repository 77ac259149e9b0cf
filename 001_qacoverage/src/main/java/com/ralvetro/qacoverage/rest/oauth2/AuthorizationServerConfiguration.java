/*
 * Sets up the OAuth2 authorization server, with tokens and client details both stored through JDBC
 * in the application's data source. Token requests are authenticated by the shared
 * AuthenticationManager. Issued tokens then pass through an enhancer chain: first the custom
 * enhancer, which adds user and account data, then the JWT converter. The primary
 * DefaultTokenServices bean supports refresh tokens and reloads users by name through a
 * pre-authenticated provider. An inner JdbcTokenStore subclass turns missing or unreadable stored
 * tokens into a null result instead of an exception.
 */
package com.ralvetro.qacoverage.rest.oauth2;

import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.security.oauth2.provider.token.TokenEnhancerChain;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JdbcTokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;

@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfiguration extends AuthorizationServerConfigurerAdapter {

    // Token Stores.
    @Autowired
    DataSource dataSource;
    
    // Loggers.
    private static final Logger LOGGER = LogManager.getLogger(AuthorizationServerConfiguration.class);

    // Beans.
    @Autowired
    private JwtAccessTokenConverter jwtAccessTokenConverter;
    @Autowired
    private TokenEnhancer tokenEnhancer;
    @Autowired
    private UserDetailsService userDetailsService;
    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private PasswordEncoder passwordEncoder;

    @Bean
    public JdbcTokenStore tokenStores(){
        return new JdbcTokenStores(dataSource);
    }

    @Bean
    @Primary
    public DefaultTokenServices tokenServices() {
        // Token services backed by the JDBC token store
        DefaultTokenServices defaultTokenServices = new DefaultTokenServices();
        defaultTokenServices.setTokenStore(tokenStores());
        // Refresh tokens are issued together with access tokens and can be exchanged at the token
        // endpoint.
        defaultTokenServices.setSupportRefreshToken(true);

        // On a refresh, the provider reloads the user by name through the UserDetailsService so
        // their current details are used; without a user details service, no authentication
        // manager is set.
        if (userDetailsService!=null){
            PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
            provider.setPreAuthenticatedUserDetailsService(new UserDetailsByNameServiceWrapper<>(userDetailsService));
            defaultTokenServices.setAuthenticationManager(new ProviderManager(Collections
                                                                  .singletonList(provider)));
        }
        return defaultTokenServices;
    }

    @Override
    public void configure(AuthorizationServerEndpointsConfigurer endPointsConfigurer) throws Exception {
        TokenEnhancerChain tokenEnhancerChain = new TokenEnhancerChain();
        // Order matters: the custom enhancer adds its data before the JWT converter runs, so that
        // data is part of what the converter encodes.
        tokenEnhancerChain.setTokenEnhancers(Arrays.asList(tokenEnhancer, jwtAccessTokenConverter));
        endPointsConfigurer.authenticationManager(this.authenticationManager).userDetailsService(this.userDetailsService);

        // The token endpoint is served at /api/oauth/token instead of the default /oauth/token.
        endPointsConfigurer.pathMapping("/oauth/token", "/api/oauth/token");
        // Every refresh issues a new refresh token instead of returning the one presented.
        endPointsConfigurer.reuseRefreshTokens(false);
        endPointsConfigurer
                .tokenStore(this.tokenStores())
                .authenticationManager(this.authenticationManager)
                .accessTokenConverter(jwtAccessTokenConverter)
                .tokenEnhancer(tokenEnhancerChain);
        
        // The token endpoint accepts GET, POST and DELETE requests.
        endPointsConfigurer.allowedTokenEndpointRequestMethods(HttpMethod.GET, HttpMethod.POST, HttpMethod.DELETE);
    }

    @Override
    public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
        // Client details are read from the database
        clients.jdbc(dataSource);
    }

    @Override
    public void configure(AuthorizationServerSecurityConfigurer oauthServer) throws Exception {
        // Clients may send client_id and client_secret as form parameters instead of only through
        // HTTP Basic.
        oauthServer.allowFormAuthenticationForClients();
    }
    
    /**
     * Both failure cases below return null, so callers treat the token as absent.
     */
    private class JdbcTokenStores extends JdbcTokenStore {

        public JdbcTokenStores(DataSource dataSource) {
            super(dataSource);
        }
        @Override
        public OAuth2AccessToken readAccessToken(String tokenValue) {
            OAuth2AccessToken token = null;
            try {
                token = super.readAccessToken(tokenValue);
            } catch (EmptyResultDataAccessException e) {
                // No stored row for this value; only a debug line is logged.
                LOGGER.debug("Failed to find access token for token " + tokenValue);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Failed to deserialize access token for " + tokenValue);
                // A stored token that cannot be deserialized is deleted, so later lookups for the
                // same value stop failing the same way.
                removeAccessToken(tokenValue);
            }
            return token;
        }
    }

    
}
