package com.ralvetro.qacoverage.rest.webSocket;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.WebSocketMessageBrokerStats;

@Configuration
public class WebSocketLoggingConfigurer {

  @Bean
  protected WebSocketMessageBrokerStats webSocketMessageBrokerStats() {
    return new WebSocketMessageBrokerStats();
  }

  @PostConstruct
  public void init(){
    webSocketMessageBrokerStats().setLoggingPeriod(0);
  }

}
