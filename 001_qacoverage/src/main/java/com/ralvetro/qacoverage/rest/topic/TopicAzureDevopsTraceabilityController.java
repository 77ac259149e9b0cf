/*
 * REST endpoints under /azure-link attach Azure DevOps work item links to a topic, return them as
 * one combined object or as a page, count them, and delete them. Every endpoint follows the same
 * steps. It resolves the connected user, loads the account by name, and loads the topic by UUID.
 * It rejects a topic whose project belongs to a different account, then calls
 * QacoverageUtils.checkUserAuthorization with the user's project assignment and a permission name
 * built from the topic category. The save path validates each requested link type, appends the new
 * links to the in-memory topic, and saves the topic once at the end. Malformed UUIDs become a 400
 * INVALID_DATA response.
 */
package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.enums.TopicLinkTypes;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.azure.AzureControllerResponseMessages;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsLinkData;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsLinkListData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.azure.AzureDevopsLinkService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Its only fields are the injected services, so no request state is shared between calls and each
 * handler repeats the account, topic and authorization checks itself.
 */
@RestController
@RequestMapping("/azure-link")
@CrossOrigin("*")
public class TopicAzureDevopsTraceabilityController {

    @Autowired
    UserService userService;
    @Autowired
    AccountService accountService;
    @Autowired
    TopicService topicService;
    @Autowired
    TopicLinkTypeService topicLinkTypeService;
    /**
     * Reads, counts and deletes of links go through this service, while new links are written by
     * saving the topic that holds them.
     */
    @Autowired
    AzureDevopsLinkService azureLinkService;
    @Autowired
    ProjectService projectService;

    /**
     * Adds one link per body element, taking linkTypeId as a UUID string and workItemId as given.
     * The first failing element returns at once, and because topicService.save is only called
     * after the loop, an early return skips that save. An empty list skips the loop, saves the
     * topic unchanged and still answers CONFIG_UPDATED.
     */
    @ApiOperation("Add/Update azure work items for a topic related to a project")
    @PutMapping(value = "/account/{accountName}/topic/{topicId}", produces = "application/json", consumes = "application/json")
    public ResponseEntity saveTopicAzureDevopsLink(@PathVariable String accountName, @PathVariable final String topicId, @RequestBody List<AzureDevopsLinkData> azureLinkRequestLinksData) {
        // This lookup sits outside the try, so an IllegalArgumentException raised here is not
        // turned into INVALID_DATA.
        User connectedUser = this.userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
        try {
            Account account = this.accountService.getByName(accountName);
            if (account == null) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            Topic topic = this.topicService.get(UUID.fromString(topicId));
            // The null test short-circuits before getProject is reached. A topic from another
            // account's project gets the same 404 as a missing one, so callers cannot tell the two
            // apart.
            if ((topic == null) || (!accountName.equals(topic.getProject().getAccount().getName()))) {
                return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Only MANAGE_ plus the category name is accepted for writes; a category named TEST
            // needs MANAGE_TEST. A null result means the user may proceed, and anything else is
            // the response to send back.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, account, this.projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            for (AzureDevopsLinkData azureDevopsLinkData : azureLinkRequestLinksData) {
                // A malformed linkTypeId makes UUID.fromString throw IllegalArgumentException,
                // which the catch below maps to 400 INVALID_DATA.
                TopicLinkType topicLinkType = this.topicLinkTypeService.get(UUID.fromString(azureDevopsLinkData.getLinkTypeId()));
                // This depends only on the topic, yet it sits inside the loop, so with an empty
                // body it never runs.
                if (topic.getProject().getAzureConnectionProject() == null) {
                    return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.AZURE_CONNECTION_PROJECT_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
                }
                // Rejects a missing link type or one whose type is not AZURE_DEVOPS before
                // anything is added for this element.
                ResponseEntity topicAndLinkValidation = validateTopicAndLinkAndProject(topic, topicLinkType, topic.getProject().getAzureConnectionProject());
                if (topicAndLinkValidation != null) {
                    return topicAndLinkValidation;
                }
                // persistLinks returns the same topic it was given, so the next iteration keeps
                // adding to the same object.
                topic = persistLinks(topic, topicLinkType, topic.getProject().getAzureConnectionProject(), azureDevopsLinkData.getWorkItemId());
            }
            // A single save covers all the links added by the loop.
            this.topicService.save(topic);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.CONFIG_UPDATED.name()), HttpStatus.OK);
    }

    /**
     * This is not paged. It merges every link of the topic into one AzureDevopsLinkData and
     * accepts either the MANAGE_ or the VIEW_ permission for the category.
     */
    @ApiOperation("Get All azure links by topicId and account")
    @GetMapping(value = "/account/{accountName}/topic/{topicId}/all", produces = "application/json")
    public ResponseEntity getAllAzureDevopsLinksByTopicAndAccountPerPage(@PathVariable String accountName, @PathVariable final String topicId) {
        User connectedUser = this.userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
        try {
            Account account = this.accountService.getByName(accountName);
            if (account == null) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            Topic topic = this.topicService.get(UUID.fromString(topicId));
            if ((topic == null) || (!accountName.equals(topic.getProject().getAccount().getName()))) {
                return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // The topic's own account is passed instead of the looked-up one; both carry the same
            // name after the check above.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), this.projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName(), "VIEW_" + topic.getTopicCategory().getName()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // One DTO serves all links. The setters are overwritten on each pass, so the link id
            // and link type that come back are those of the last link, while addWorkItemId is
            // called once per link. For links A with item 10 then B with item 20, the id is B's
            // and addWorkItemId receives 10 then 20.
            AzureDevopsLinkData azureLinkData = new AzureDevopsLinkData();
            List<AzureDevopsLink> azureLinks = this.azureLinkService.getByTopicId(topic.getId());
            // A null or empty result returns the empty DTO with 200 rather than 404.
            if ((azureLinks != null) && (azureLinks.size() > 0)) {
                for (AzureDevopsLink azureLink : azureLinks) {
                    azureLinkData.setTopicLinkType(new TopicLinkTypeData(azureLink.getTopicLinkType()));
                    azureLinkData.setAzureLinkId(azureLink.getId().toString());
                    azureLinkData.addWorkItemId(azureLink.getWorkItemId());
                }
            }
            return new ResponseEntity<>(azureLinkData, HttpStatus.OK);
        } catch (Exception exception) {
            return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Answers with a one-entry map such as {"total": 3}, using the same read permissions as the
     * listing endpoints.
     */
    @ApiOperation("Get azure links count by topicId and account")
    @GetMapping(value = "/account/{accountName}/topic/{topicId}/count", produces = "application/json")
    public ResponseEntity countAzureDevopsLinksForTopic(@PathVariable String accountName, @PathVariable final String topicId) {
        User connectedUser = this.userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
        try {
            Account account = this.accountService.getByName(accountName);
            if (account == null) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            Topic topic = this.topicService.get(UUID.fromString(topicId));
            if ((topic == null) || (!accountName.equals(topic.getProject().getAccount().getName()))) {
                return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, account, this.projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName(), "VIEW_" + topic.getTopicCategory().getName()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            int total = this.azureLinkService.count(topic.getId());
            HashMap<String, Integer> res = new HashMap<String, Integer>();
            res.put("total", total);
            return new ResponseEntity<>(res, HttpStatus.OK);

        } catch (Exception exception) {
            return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }
    /**
     * page is 1-based for callers and converted to 0-based below, so page=1, limit=10 asks the
     * service for index 0 with size 10. The total is counted separately so the client can work out
     * the page count, for example 25 links at limit 10 giving 3 pages.
     */
    @ApiOperation("Get all AzureDevops links by project & account per page")
    @GetMapping(value = "/account/{accountName}/topic/{topicId}", produces = "application/json")
    public ResponseEntity getAllAzureDevopsProjectsByConnectionAndAccountPerPage(@PathVariable String accountName, @PathVariable final String topicId, @RequestParam(required = true) int page, @RequestParam(required = true) int limit) {
        User connectedUser = this.userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
        try {
            Account account = this.accountService.getByName(accountName);
            if (account == null) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            Topic topic = this.topicService.get(UUID.fromString(topicId));
            if ((topic == null) || (!accountName.equals(topic.getProject().getAccount().getName()))) {
                return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Read access: MANAGE_ or VIEW_ for the topic's category.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), this.projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName(), "VIEW_" + topic.getTopicCategory().getName()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Subtracting 1 maps the caller's 1-based page to the service's 0-based index.
            List<AzureDevopsLink> azureLinks = this.azureLinkService.getAllPaged(topic.getId(), page - 1, limit);
            int total = this.azureLinkService.count(topic.getId());
            AzureDevopsLinkListData azureLinkListData = new AzureDevopsLinkListData(azureLinks, total);
            return new ResponseEntity<>(azureLinkListData, HttpStatus.OK);

        } catch (Exception exception) {
            return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }
    /**
     * ids is a comma-separated list of link UUIDs, for example "id1,id2". Besides the PreAuthorize
     * authorities, the caller also needs MANAGE_ for the topic's category. Deletes run one id at a
     * time, so if a later id is missing or malformed, the earlier ones are already deleted when
     * the 404 or 400 is returned.
     */
    @ApiOperation("Delete azure link")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_PROJECT')")
    @DeleteMapping(value = "/account/{accountName}/topic/{topicId}", produces = "application/json")
    public ResponseEntity<?> deleteAzureDevopsLink(
            @RequestParam(required = true) String ids,
            @PathVariable final String topicId, @PathVariable String accountName) {
        User connectedUser = this.userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
        // The account, topic and authorization checks run again for every id in the list, not once
        // per request.
        for (String id : ids.split(",")) {
            try {
                Account account = this.accountService.getByName(accountName);
                if (account == null) {
                    return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                Topic topic = this.topicService.get(UUID.fromString(topicId));
                if ((topic == null) || (!accountName.equals(topic.getProject().getAccount().getName()))) {
                    return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), this.projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName()));
                if (userAccountValidity != null) {
                    return userAccountValidity;
                }
                // The lookup is bound to this topic, so an id that belongs to another topic's link
                // gives AZURE_LINK_NOT_FOUND instead of being deleted.
                AzureDevopsLink azureLink = this.azureLinkService.getByIdAndTopicId(UUID.fromString(id), topic.getId());
                if (azureLink == null) {
                    return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.AZURE_LINK_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                // The id comes from the loaded entity, not from the request string, so only a link
                // confirmed to belong to this topic is removed.
                this.azureLinkService.deleteById(azureLink.getId());
            } catch (IllegalArgumentException exception) {
                return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
        }

        // Reached only when every id in the list was found and deleted.
        return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.AZURE_LINK_DELETED.name()), HttpStatus.OK);
    }

    /**
     * Wraps the single new link in a list because addAzureLinks takes a list, then returns the
     * same topic so the caller can keep chaining. Nothing is written to storage here; the caller's
     * topicService.save does that.
     */
    private Topic persistLinks(Topic topic, TopicLinkType topicLinkType, AzureDevopsConnectionProject azureConnectionProject, Integer workItemId) {
        List<AzureDevopsLink> newAzureLinksList = new ArrayList<>();
        AzureDevopsLink newAzureLink = new AzureDevopsLink(topicLinkType, workItemId);
        newAzureLinksList.add(newAzureLink);
        topic.addAzureLinks(newAzureLinksList);
        return topic;
    }

    /**
     * Returns null when every check passes, or else the error response to send back. The null test
     * on topicLinkType has to come before getLinkType is called. The type match ignores case, so a
     * stored "azure_devops" passes, and a link type that is not an Azure type is reported with a
     * 404.
     */
    private ResponseEntity validateTopicAndLinkAndProject(Topic topic, TopicLinkType topicLinkType, AzureDevopsConnectionProject azureConnectionProject) {
        if (topic == null) {
            return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }
        if (azureConnectionProject == null) {
            return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.CONNECTION_PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }
        if (topicLinkType == null) {
            return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }
        if (!topicLinkType.getLinkType().equalsIgnoreCase(TopicLinkTypes.AZURE_DEVOPS.name())) {
            return new ResponseEntity<>(new MessageResponseData(TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_IS_NOT_AZURE_TYPE.name()), HttpStatus.NOT_FOUND);
        }
        return null;
    }
}
