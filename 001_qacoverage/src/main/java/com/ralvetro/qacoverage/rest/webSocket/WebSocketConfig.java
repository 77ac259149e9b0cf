/*
 * Sets up STOMP over WebSocket at one SockJS endpoint that accepts any origin. Client frames to
 * /socket/... are routed to @MessageMapping methods. Destinations under /sprint, /sprint-topic and
 * /topic are served directly by the in-memory simple broker, whose heartbeats run on the scheduler
 * bean declared at the end.
 */
package com.ralvetro.qacoverage.rest.webSocket;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

  @Override
  public void registerStompEndpoints(StompEndpointRegistry registry) {
    registry.addEndpoint("/api/sprint-socket").setAllowedOriginPatterns("*").withSockJS();
  }

  @Override
  public void configureMessageBroker(MessageBrokerRegistry registry) {
    registry.setApplicationDestinationPrefixes("/socket")
      .enableSimpleBroker("/sprint", "/sprint-topic", "/topic")
      .setTaskScheduler(heartBeatScheduler())
      .setHeartbeatValue(new long[]{20000, 20000});
  }

  @Override
  public void configureWebSocketTransport(WebSocketTransportRegistration registry) {
    WebSocketMessageBrokerConfigurer.super.configureWebSocketTransport(registry);
    // 320 * 1024 = 327,680 bytes is the largest inbound message accepted.
    registry.setMessageSizeLimit(320 * 1024);
    // 2560 * 1024 = 2,621,440 bytes of outgoing data may be buffered per session.
    registry.setSendBufferSizeLimit(2560 * 1024);
  }

  @Bean
  public TaskScheduler heartBeatScheduler() {
    return new ThreadPoolTaskScheduler();
  }

}
