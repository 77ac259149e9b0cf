/*
 * Serves REST endpoints under /bo/notification-mail that list, read, add, edit and delete
 * notification mail records through BackOfficeNotificationMailService, turning each entity into
 * BackOfficeNotificationMailData through buildNotificationMailData. Every outcome other than a
 * successful read comes back as a MessageResponseData holding the name of a
 * BackOfficeNotificationMailControllerResponseMessages constant, paired with a matching HTTP
 * status. Ids travel as strings and are parsed with UUID.fromString, and the
 * IllegalArgumentException it throws on a malformed id becomes INVALID_DATA with 400. The
 * class-level PreAuthorize expression guards every endpoint, and CrossOrigin accepts requests from
 * any origin.
 */
package com.ralvetro.qacoverage.rest.backOffice.notification;

import com.ralvetro.qacoverage.persistence.backoffice.notification.entity.BackOfficeNotificationMail;
import com.ralvetro.qacoverage.persistence.enums.BackOfficeNotificationMailCategories;
import com.ralvetro.qacoverage.rest.backOffice.notification.dto.BackOfficeNotificationMailControllerResponseMessages;
import com.ralvetro.qacoverage.rest.backOffice.notification.dto.BackOfficeNotificationMailData;
import com.ralvetro.qacoverage.rest.backOffice.notification.dto.BackOfficeNotificationMailDataList;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.backOffice.notification.BackOfficeNotificationMailService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints for managing Back office notification emails in DB:
 * - Get all emails per page
 * - Get by id
 * - Add new mail address
 * - Edit mail address
 * - Delete by id
 */
@RestController
@RequestMapping(value = "/bo/notification-mail")
@CrossOrigin("*")
@PreAuthorize("hasAuthority('**')")
@Api(value = "/bo/notification", consumes = "application/json, application/xml")
public class BackOfficeNotificationMailController {

    /**
     * The single service instance is shared by all endpoints, and the controller keeps no
     * per-request state of its own.
     */
    @Autowired
    private BackOfficeNotificationMailService backOfficeNotificationMailService;

    /**
     * The client sends page as 1-based, and total counts every matching record rather than the
     * size of the returned list, so the client can work out the number of pages from total and
     * limit.
     */
    @ApiOperation(value = "Get All Notification Emails per page")
    @GetMapping(value = "", produces = {"application/json"})
    public ResponseEntity getAllEmailsPerPage(@RequestParam(required = true) int page, @RequestParam(required = true) int limit, @RequestParam(required = false) String search) {
        int total = 0;
        List<BackOfficeNotificationMail> emails;
        List<BackOfficeNotificationMailData> mailsData = new ArrayList<>();
        // Converts the page to the service's 0-based index, so page=2 with limit=10 asks the
        // service for index 1, and no bounds check is made here.
        int selectedPage = page - 1;
        // When isNullOrEmpty is true for search, both the count and the page come from the
        // unfiltered calls.
        if (!QacoverageUtils.isNullOrEmpty(search)) {
            // The count and the page come from two separate calls using the same keyword, so total
            // covers all keyword matches and not just this page.
            total = backOfficeNotificationMailService.countAllByKeyword(search);
            emails = backOfficeNotificationMailService.getAllPerPageAndKeyword(selectedPage, limit, search);
        } else {
            total = backOfficeNotificationMailService.countAll();
            emails = backOfficeNotificationMailService.getAllPerPage(selectedPage, limit);
        }
        // An empty page still produces a 200 response with an empty list and the computed total.
        for (BackOfficeNotificationMail email : emails) {
            mailsData.add(buildNotificationMailData(email));
        }
        return new ResponseEntity(new BackOfficeNotificationMailDataList(total, mailsData), HttpStatus.OK);
    }

    @ApiOperation(value = "Get   Notification Mail  by id")
    @GetMapping(value = "/{id}", produces = {"application/json"})
    public ResponseEntity getNotificationMailById(@PathVariable String id) {
        BackOfficeNotificationMail email;
        try {
            email = backOfficeNotificationMailService.getById(UUID.fromString(id));
            if (email == null) {
                return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.MAIL_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
        } catch (IllegalArgumentException exception) {

            return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(buildNotificationMailData(email), HttpStatus.OK);
    }


    @ApiOperation(value = "Add new notification mail")
    @PostMapping(value = "", consumes = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity addNewNotificationMail(@RequestBody BackOfficeNotificationMailData backOfficeNotificationMailData) {
        // All five checks must pass: the email is non-empty and valid, the category is non-empty
        // and exactly matches a BackOfficeNotificationMailCategories constant name
        // (EnumUtils.isValidEnum is case-sensitive), and isActive is non-null; any id in the body
        // is ignored.
        if (!QacoverageUtils.isNullOrEmpty(backOfficeNotificationMailData.getEmail()) && QacoverageUtils.isValidEmail(backOfficeNotificationMailData.getEmail())
                && !QacoverageUtils.isNullOrEmpty(backOfficeNotificationMailData.getCategory()) && (backOfficeNotificationMailData.getIsActive() != null) &&
                (EnumUtils.isValidEnum(BackOfficeNotificationMailCategories.class, backOfficeNotificationMailData.getCategory()))) {
            backOfficeNotificationMailService.save(new BackOfficeNotificationMail(backOfficeNotificationMailData.getEmail(),
                    backOfficeNotificationMailData.getIsActive(), backOfficeNotificationMailData.getCategory()));
            return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.MAIL_ADDED.name()), HttpStatus.CREATED);
        }

        // Any failed check gives the same INVALID_DATA response, without saying which field caused
        // it.
        return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
    }

    @ApiOperation(value = "Edit notification mail")
    @PatchMapping(value = "", consumes = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity editNotificationMail(@RequestBody BackOfficeNotificationMailData backOfficeNotificationMailData) {
        BackOfficeNotificationMail email;
        try {
            email = backOfficeNotificationMailService.getById(UUID.fromString(backOfficeNotificationMailData.getId()));
            if (email == null) {
                return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.MAIL_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // Fields are optional here, and only values that are present must be valid; for example,
        // an empty email with category "X" fails on the category and returns 400, while an empty
        // email and an empty category pass and leave both unchanged.
        if ((!QacoverageUtils.isNullOrEmpty(backOfficeNotificationMailData.getEmail()) && !QacoverageUtils.isValidEmail(backOfficeNotificationMailData.getEmail())) ||
                (!QacoverageUtils.isNullOrEmpty(backOfficeNotificationMailData.getCategory()) && !EnumUtils.isValidEnum(BackOfficeNotificationMailCategories.class, backOfficeNotificationMailData.getCategory()))) {
            return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } else {
            patchBackOfficeNotificationMail(email, backOfficeNotificationMailData);
        }
        return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.MAIL_UPDATED.name()), HttpStatus.OK);
    }

    @ApiOperation(value = "Delete   Notification Mail  by id")
    @DeleteMapping(value = "", produces = {"application/json"})
    public ResponseEntity deleteNotificationMailById(@RequestParam(required = true) String ids) {
        BackOfficeNotificationMail email;
        String idsArray[] = ids.split(",");

        for (String id : idsArray) {
            try {
                email = backOfficeNotificationMailService.getById(UUID.fromString(id));
                if (email != null) {
                    // This delete happens before the later ids are checked, and this method does
                    // not undo it if a later id fails.
                    backOfficeNotificationMailService.delete(email);
                } else {
                    return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.MAIL_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
            } catch (IllegalArgumentException exception) {
                return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
        }
        return new ResponseEntity(new MessageResponseData(BackOfficeNotificationMailControllerResponseMessages.MAILS_DELETED.name()), HttpStatus.OK);
    }

    /**
     * Applies a partial update: a field replaces the stored value only when it is non-empty
     * (email, category) or non-null (isActive), and the entity is saved even when nothing changed.
     */
    private void patchBackOfficeNotificationMail(BackOfficeNotificationMail email, BackOfficeNotificationMailData backOfficeNotificationMailData) {
        if (!QacoverageUtils.isNullOrEmpty(backOfficeNotificationMailData.getEmail())) {
            email.setEmail(backOfficeNotificationMailData.getEmail());
        }
        if (!QacoverageUtils.isNullOrEmpty(backOfficeNotificationMailData.getCategory())) {
            email.setNotificationCategory(backOfficeNotificationMailData.getCategory());
        }
        if (backOfficeNotificationMailData.getIsActive() != null) {
            email.setActive(backOfficeNotificationMailData.getIsActive());
        }
        backOfficeNotificationMailService.save(email);
    }

    /**
     * Calls toString on the entity id, so it needs a record whose id is non-null.
     */
    private BackOfficeNotificationMailData buildNotificationMailData(BackOfficeNotificationMail email) {
        return new BackOfficeNotificationMailData(email.getId().toString(), email.getEmail(), email.isActive(), email.getNotificationCategory());
    }
}
