/*
 * Turns off the periodic broker statistics log once this bean is built. Because the stats field is
 * optional, it stays null when no stats bean exists, and the check then skips the call.
 */
package com.ralvetro.qacoverage.rest.webSocket;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.WebSocketMessageBrokerStats;

@Configuration
public class WebSocketLoggingConfigurer {

  @Autowired(required = false)
  private WebSocketMessageBrokerStats webSocketMessageBrokerStats;

  protected WebSocketMessageBrokerStats webSocketMessageBrokerStats() {
    return webSocketMessageBrokerStats;
  }

  @PostConstruct
  public void init(){
    if (webSocketMessageBrokerStats() != null) {
      // A period of 0 means no stats logging is scheduled.
      webSocketMessageBrokerStats().setLoggingPeriod(0);
    }
  }

}
