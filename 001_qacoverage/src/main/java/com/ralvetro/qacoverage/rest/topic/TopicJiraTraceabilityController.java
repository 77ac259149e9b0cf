/*
 * Serves REST endpoints under /jira-link that attach Jira issues to a topic, and that read, count,
 * page through and delete those links. Each handler resolves the signed-in user and loads the
 * topic by UUID. It then passes permission names built from the topic's category to
 * QacoverageUtils.checkUserAuthorization and returns that response whenever it is non-null, before
 * any link is touched. Writes build JiraLink entities in persistLinks, append them to the topic
 * and save the topic through topicService. Reads and deletes call jiraLinkService directly. Errors
 * are returned as MessageResponseData holding an enum constant's name, with an HTTP status.
 */
package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.enums.TopicLinkTypes;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraProject;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraControllerResponseMessages;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraLinkData;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraLinkListData;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.jira.JiraLinkService;
import com.ralvetro.qacoverage.service.integration.jira.JiraProjectService;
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

import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/jira-link")
@CrossOrigin("*")
public class TopicJiraTraceabilityController {
    /**
     * Services injected by Spring and shared by all handlers; the controller keeps no per-request
     * state in fields.
     */
    @Autowired
    UserService userService;
    @Autowired
    AccountService accountService;
    @Autowired
    TopicService topicService;
    @Autowired
    TopicLinkTypeService topicLinkTypeService;
    @Autowired
    JiraProjectService jiraProjectService;
    @Autowired
    JiraLinkService jiraLinkService;
    @Autowired
    ProjectService projectService;

    /**
     * Adds links only: issues already linked to the topic stay, and each issue id in the body
     * becomes one new link of the given type.
     */
    @ApiOperation(value = "Add/Update Jira Issues for a topic related to a project")
    @PutMapping(value = "/account/{accountName}/topic/{topicId}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public ResponseEntity saveTopicJiraLink(@PathVariable String accountName, @PathVariable String topicId,
            @RequestBody JiraLinkData jiraIssueLinkRequestData) {
        // The username comes from the security context through QacoverageUtils and is resolved to
        // a User, whose id drives the project-assignment lookup below.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            // UUID.fromString throws IllegalArgumentException on a malformed id, which the catch
            // below turns into INVALID_DATA with 400 rather than a 404.
            Topic topic = topicService.get(UUID.fromString(topicId));

            if (topic == null) {
                return new ResponseEntity(
                        new MessageResponseData(JiraControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        NOT_FOUND);
            }

            // Only the manage permission for the topic's category is accepted here, e.g. a
            // category named "REQUIREMENT" gives "MANAGE_REQUIREMENT"; a non-null result is a
            // ready error response.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName()));

            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // This lookup runs before the Jira connection check, so a malformed linkTypeId yields
            // INVALID_DATA even when the project has no Jira connection; a missing type comes back
            // as null and is reported by validateTopicAndLinkAndProject.
            TopicLinkType topicLinkType = topicLinkTypeService.get(UUID.fromString(jiraIssueLinkRequestData.getLinkTypeId()));

            // Without a connection project there is no id to scope the Jira project lookup, so the
            // request stops here with 400.
            if(topic.getProject().getJiraConnectionProject() == null) {
                return new ResponseEntity(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_PROJECT_NOT_FOUND.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // The Jira project is matched by its Jira-side id within this topic's connection, so
            // an id known only under another connection gives null.
            JiraProject jiraProject = jiraProjectService.getByJiraProjectIdAndJiraConnectionProject(jiraIssueLinkRequestData.getJiraProjectId(), topic.getProject().getJiraConnectionProject().getId());


            // Null means every check passed; otherwise the first failing check's response is
            // returned.
            ResponseEntity topicAndLinkValidation = validateTopicAndLinkAndProject(topic, topicLinkType, jiraProject);
            if (topicAndLinkValidation != null) {
                return topicAndLinkValidation;
            }

            // persistLinks only changes the topic in memory; the save call is what hands the added
            // links on to be stored, e.g. issuesIds [10, 11] add two links.
            topic = persistLinks(topic, topicLinkType, jiraProject, jiraIssueLinkRequestData.getIssuesIds());
            topicService.save(topic);
        } catch (IllegalArgumentException exception) {
            // Covers malformed topic or link type ids.
            return new ResponseEntity(
                    new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity(new MessageResponseData(JiraControllerResponseMessages.CONFIG_UPDATED.name()),
                OK);
    }

    /**
     * Accepts either the manage or the view permission for the topic's category and folds all
     * links of one Jira project into a single JiraLinkData.
     */
    @ApiOperation(value = "Get All jira links by topicId and account per page")
    @GetMapping(value = "/account/{accountName}/topic/{topicId}/jiraProject/{jiraProjectId}/all", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity getAllJiraLinksByTopicAndAccountPerPage(@PathVariable String accountName,
            @PathVariable String topicId, @PathVariable Long jiraProjectId) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            Topic topic = topicService.get(UUID.fromString(topicId));

            if (topic == null) {
                return new ResponseEntity(
                        new MessageResponseData(JiraControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName(), "VIEW_" + topic.getTopicCategory().getName()));

            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            JiraLinkData jiraLinkData = new JiraLinkData();
            // Links are filtered by both topic id and Jira project id.
            List<JiraLink> jiraLinks = jiraLinkService.getByTopicAndProjectId(topic.getId(), jiraProjectId);

            // With no links the empty JiraLinkData is still returned with 200, not 404.
            if(jiraLinks != null && jiraLinks.size() > 0) {
                jiraLinkData.setJiraProjectId(jiraProjectId);
                // The response carries the first link's type for the whole list.
                jiraLinkData.setLinkTypeId(jiraLinks.get(0).getTopicLinkType().getId().toString());
                for (JiraLink jiraLink: jiraLinks) {
                    // This value is overwritten on each pass while issue ids accumulate, e.g.
                    // links for issues 5 and 7 give issues [5, 7] and the id of the second link.
                    jiraLinkData.setJiraLinkId(jiraLink.getId().toString());
                    jiraLinkData.addIssueId(jiraLink.getIssueId());
                }
            }

            return new ResponseEntity(jiraLinkData, OK);
        } catch(Exception exception) {
            // Any exception here, not only a malformed UUID, maps to INVALID_DATA with 400.
            return new ResponseEntity(
                    new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Same lookup and manage-or-view check as the listing endpoints, returning only a number.
     */
    @ApiOperation(value = "Get jira links count by topicId and account")
    @GetMapping(value = "/account/{accountName}/topic/{topicId}/count", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity countJiraLinksForTopic(@PathVariable String accountName, @PathVariable String topicId) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            Topic topic = topicService.get(UUID.fromString(topicId));

            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(JiraControllerResponseMessages.TOPIC_NOT_FOUND.name()), NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName(), "VIEW_" + topic.getTopicCategory().getName()));

            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Counts every link of the topic across all Jira projects.
            int total = jiraLinkService.count(topic.getId());

            // Wrapped in a map so the JSON body is an object such as {"total": 3}.
            HashMap<String, Integer> res = new HashMap<String, Integer>();
            res.put("total", total);
            return new ResponseEntity(res, OK);
        } catch (Exception  exception) {
            return new ResponseEntity(
                    new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * This handler has no try block, so an IllegalArgumentException from a malformed topicId
     * propagates out instead of becoming INVALID_DATA.
     */
    @ApiOperation(value = "Get all Jira links by project & account per page")
    @GetMapping(value = "/account/{accountName}/topic/{topicId}", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity getAllJiraProjectsByConnectionAndAccountPerPage(@PathVariable String accountName,
            @PathVariable String topicId, @RequestParam(required = true) int page, @RequestParam(required = true) int limit) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());


        Topic topic = topicService.get(UUID.fromString(topicId));

        if (topic == null) {
            return new ResponseEntity(
                    new MessageResponseData(JiraControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                    NOT_FOUND);
        }

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName(), "VIEW_" + topic.getTopicCategory().getName()));

        if (userAccountValidity != null) {
            return userAccountValidity;
        }

        // The request page is one-based and shifted to zero-based for the service, e.g. page=1
        // with limit=20 asks for index 0, the first 20 links.
        List<JiraLink> jiraLinks = jiraLinkService.getAllPaged(topic.getId(), page - 1, limit);
        // The total covers all links of the topic regardless of page, so with 45 links and limit
        // 20 a client sees 3 pages.
        int total = jiraLinkService.count(topic.getId());

        JiraLinkListData jiraLinkListData = new JiraLinkListData(jiraLinks, total);

        return new ResponseEntity(jiraLinkListData, OK);
    }

    /**
     * The method-level PreAuthorize check runs before the body; the body then also requires the
     * manage permission for the topic's category.
     */
    @ApiOperation(value = "Delete jira link")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_PROJECT')")
    @DeleteMapping(value = "/accountName/{accountName}/topic/{topicId}", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<?> deleteJiraLink(@RequestParam(required = true) String ids,
            @PathVariable String topicId, @PathVariable String accountName) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // Ids arrive comma-separated, e.g. "a,b" deletes two links, handled one after another.
        String[] idsArray = ids.split(",");

        for(String id : idsArray) {
            try {
                    // The topic is reloaded and authorization rechecked on every pass of the loop.
                    Topic topic = topicService.get(UUID.fromString(topicId));
                    if (topic == null) {
                        return new ResponseEntity(
                            new MessageResponseData(JiraControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                            NOT_FOUND);
                    }

                    ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topic.getTopicCategory().getName()));

                    if (userAccountValidity != null) {
                            return userAccountValidity;
                    }

                    // The lookup is scoped to this topic, so the id of a link on another topic is
                    // treated as not found.
                    JiraLink jiraLink = jiraLinkService.getByIdAndTopicId(UUID.fromString(id), topic.getId());

                    if (jiraLink != null) {
                        jiraLinkService.deleteById(jiraLink.getId());
                    } else {
                        // Returning ends the loop while earlier deletions stand, e.g. with "a,b,c"
                        // and b missing, a is already deleted and c is untouched.
                        return new ResponseEntity(
                                new MessageResponseData(
                                        JiraControllerResponseMessages.JIRA_LINK_NOT_FOUND.name()),
                                HttpStatus.NOT_FOUND);
                    }

            } catch (IllegalArgumentException exception) {
                // A malformed id also stops the loop at that point, leaving earlier ids deleted.
                return new ResponseEntity(
                        new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
            }
        }

        return new ResponseEntity(
                new MessageResponseData(JiraControllerResponseMessages.JIRA_LINK_DELETED.name()),
                OK);
    }

    /**
     * Builds one JiraLink per issue id, all sharing the given Jira project and link type, and
     * appends the list to the topic; an empty list adds nothing and a repeated id yields a
     * repeated link. The same topic instance is returned.
     */
    private Topic persistLinks(Topic topic, TopicLinkType topicLinkType, JiraProject jiraProject, List<Long> issuesIds) {
        List<JiraLink> newJiraLinksList = new ArrayList<>();

        for(Long newJiraIssueId : issuesIds) {
            JiraLink newJiraLink = new JiraLink(jiraProject, topicLinkType, newJiraIssueId);
            newJiraLinksList.add(newJiraLink);
        }

        topic.addJiraLinks(newJiraLinksList);

        return topic;
    }

    /**
     * Checks run in the order topic, Jira project, link type, then link type kind, and the first
     * failure's response is returned; null means the link can be created.
     */
    private ResponseEntity validateTopicAndLinkAndProject(Topic topic, TopicLinkType topicLinkType, JiraProject jiraProject) {
        if (topic == null) {
            return new ResponseEntity(new MessageResponseData(JiraControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }

        if (jiraProject == null) {
            return new ResponseEntity(new MessageResponseData(JiraControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }

        if (topicLinkType == null) {
            return new ResponseEntity(
                    new MessageResponseData(JiraControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
                    HttpStatus.NOT_FOUND);
        }

        // Compared case-insensitively with the JIRA_LINK constant's name, so "jira_link" also
        // passes; any other kind gets a 404 with a link-type message.
        if (!topicLinkType.getLinkType().equalsIgnoreCase(TopicLinkTypes.JIRA_LINK.name())) {
            return new ResponseEntity(
                    new MessageResponseData(
                            TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_IS_NOT_JIRA_TYPE.name()),
                    HttpStatus.NOT_FOUND);
        }

        return null;
    }
}
