/*
 * Exposes one POST endpoint under /services that turns a JSON service request from the connected
 * user into an email. The handler asks QacoverageUtils for the current username, loads the
 * matching User through UserService, then passes the service name, the description and that user
 * to MailingService. Any IOException, TemplateException or URISyntaxException raised along that
 * chain is not caught here and goes up to Spring.
 */
package com.ralvetro.qacoverage.rest.service;

import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.service.dto.ServiceData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.util.MailingService;

import freemarker.template.TemplateException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/services")
@CrossOrigin(value = "*")
@Api(value = "/services")
public class ServicesController {

    @Autowired
    private UserService userService;
    @Autowired
    private MailingService mailingService;


    @ApiOperation(value = "Request Service")
    @PostMapping(value ="", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity requestService(@RequestBody ServiceData serviceData) throws IOException, TemplateException, URISyntaxException {
        // The mail is tied to whoever QacoverageUtils reports as connected; the request body
        // itself carries no user field.
        String username = new QacoverageUtils().getConnectedUser();
        User connectedUser = userService.getUserByUsername(username);

        mailingService.sendServiceRequestMail(serviceData.getService(),serviceData.getDescription(), connectedUser);

        // Success always answers 200 with the fixed code SERVICES_REQUEST_SENT, which clients can
        // match on.
        return new ResponseEntity("SERVICES_REQUEST_SENT", HttpStatus.OK);
    }

}
