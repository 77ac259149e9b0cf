/*
 * Guards STOMP sessions by checking a JWT on every CONNECT frame before it reaches the broker. The
 * interceptor reads the Authorization native header and verifies its HMAC signature with the
 * configured key. It then reads user_name from the claims and accepts the connection only if the
 * token store still holds that exact token for the configured client id and that user. Any failure
 * replaces the CONNECT with a STOMP ERROR message.
 */
package com.ralvetro.qacoverage.rest.webSocket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.security.config.annotation.web.messaging.MessageSecurityMetadataSourceRegistry;
import org.springframework.security.config.annotation.web.socket.AbstractSecurityWebSocketMessageBrokerConfigurer;
import org.springframework.security.jwt.Jwt;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.MacSigner;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.token.store.JdbcTokenStore;

@Configuration
public class WebSocketSecurityConfig extends AbstractSecurityWebSocketMessageBrokerConfigurer {

    @Autowired
    private JdbcTokenStore tokenStore;

    @Value("${oauth.client.id}")
    private String oauthClientId;

    @Value("${oauth.jwt.signing.key}")
    private String jwtSigningKey;

    @Override
    protected void configureInbound(MessageSecurityMetadataSourceRegistry messages) {
        super.configureInbound(messages);
    }

    @Override
    protected boolean sameOriginDisabled() {
        // Returning true makes the Spring Security configurer skip its same-origin CSRF check on
        // inbound frames, so access rests on the token check below.
        return true;
    }

    @Override
    protected void customizeClientInboundChannel(ChannelRegistration registration) {
        ChannelInterceptor channelInterceptor = new ChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
                // Only CONNECT is checked; later frames of an accepted session pass through this
                // interceptor unchanged.
                if (StompCommand.CONNECT.equals(accessor.getCommand())) {
                    // The header value is used exactly as sent, both to verify the signature and
                    // to compare with stored token values, so it must be the bare token string.
                    String authorizationToken = accessor.getFirstNativeHeader("Authorization");
                    try {
                        checkAuthorization(message, authorizationToken);
                    } catch (Exception exc) {
                        StompHeaderAccessor headerAccessor = StompHeaderAccessor.create(StompCommand.ERROR);
                        headerAccessor.setMessage(exc.getMessage());
                        // The original CONNECT goes no further; its replacement carries the
                        // exception text in both header and payload, usually
                        // INVALID_AUTHORIZATION, though exceptions from elsewhere, such as the
                        // token store, pass their own message.
                        return MessageBuilder.createMessage(exc.getMessage(), headerAccessor.getMessageHeaders());
                    }
                }
                return message;
            }

            // Reports failure only by throwing; preSend ignores the returned message. A null or
            // empty header is rejected at once.
            private Message<?> checkAuthorization(Message<?> message, String authorizationToken) {
                if (!QacoverageUtils.isNullOrEmpty(authorizationToken)) {
                    try {
                        // Throws if the token is malformed or its signature does not match the
                        // key.
                        Jwt jwtToken = JwtHelper.decodeAndVerify(authorizationToken, new MacSigner(jwtSigningKey));
                        ObjectMapper oMapper = new ObjectMapper();
                        @SuppressWarnings("unchecked")
                        Map<String, String> map = oMapper.readValue(jwtToken.getClaims(), Map.class);
                        // The lookup is scoped to the configured client id, so a token issued
                        // under any other client id is never found here.
                        Collection<OAuth2AccessToken> userTokens = tokenStore.findTokensByClientIdAndUserName(oauthClientId, map.get("user_name"));
                        // the token must still be stored for this user and client
                        long nbToken = userTokens.stream().map(OAuth2AccessToken::getValue).filter(token -> token.equals(authorizationToken)).count();
                        if (nbToken > 0) {
                            return message;
                        } else {
                            throw new MessagingException("INVALID_AUTHORIZATION");
                        }
                    } catch (IOException | IllegalArgumentException exc) {
                        throw new MessagingException("INVALID_AUTHORIZATION");
                    }
                } else {
                    throw new MessagingException("INVALID_AUTHORIZATION");
                }
            }
        };
        registration.interceptors(channelInterceptor);
    }
}
