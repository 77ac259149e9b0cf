/*
 * Relays whatever a client sends for one sprint to every subscriber of that sprint's event topic.
 * For example, a frame sent to /socket/send/sprint/42 loses the /socket prefix set in the broker
 * config, lands here with sprintId "42", and is broadcast to /sprint/event/42.
 */
package com.ralvetro.qacoverage.rest.webSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

@Controller
public class SprintWebSocketController {

  private static final Logger LOGGER = LogManager.getLogger(SprintWebSocketController.class);

  private final SimpMessagingTemplate template;

  @Autowired
  SprintWebSocketController(SimpMessagingTemplate template) {
    this.template = template;
  }

  @MessageMapping("/send/sprint/{sprintId}")
  public void onReceivedMesage(@DestinationVariable("sprintId") String sprintId, @Payload String action) {
    LOGGER.debug("Send To Subscribers To Sprint " + sprintId);
    // The payload string is forwarded exactly as received, with no parsing or checks, and the
    // /sprint prefix places the destination under the simple broker.
    this.template.convertAndSend("/sprint/event/" + sprintId, action);
  }
}
