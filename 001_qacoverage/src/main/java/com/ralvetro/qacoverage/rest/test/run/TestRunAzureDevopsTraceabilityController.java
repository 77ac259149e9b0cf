/*
 * Serves REST endpoints that list, count, create and remove links between test run test case steps
 * and Azure DevOps work items, and also pages through every such link in a whole test run. Every
 * handler follows the same path: it resolves the connected user by username, parses the path id as
 * a UUID, loads the step, test run or link, and answers 404 if it is absent. It then runs the
 * authorization check against the owning project and only after that calls TestRunTestCaseService.
 * A malformed UUID raises IllegalArgumentException, which each handler turns into a 400
 * INVALID_DATA response. The handlers share no state beyond the injected services.
 */
package com.ralvetro.qacoverage.rest.test.run;

import com.ralvetro.qacoverage.persistence.enums.TopicLinkTypes;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepAzureDevopsWorkItem;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsLinkData;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsLinkListData;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkAzureDevopsWorkItemsData;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkedAzureDevopsWorkItemsDataList;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mounted under /azure-test-run-traceability with cross-origin requests accepted from any origin;
 * responses are untyped ResponseEntity objects, so error bodies (MessageResponseData) and success
 * bodies differ by endpoint.
 */
@RestController
@RequestMapping("/azure-test-run-traceability")
@CrossOrigin("*")
@Api("/azure-test-run-traceability")
public class TestRunAzureDevopsTraceabilityController {

    @Autowired
    UserService userService;

    @Autowired
    TestRunTestCaseService testRunTestCaseService;

    @Autowired
    ProjectService projectService;

    @Autowired
    TopicLinkTypeService topicLinkTypeService;

    @Autowired
    TopicService topicService;

    /**
     * Returns one page of a step's links together with the step's full link count. page is 1-based
     * and limit is the page size, both read as plain request parameters; the total comes from a
     * separate count query, so a client can work out how many pages exist.
     */
    @ApiOperation(value = "Get linked azure work items by test run test case step id")
    @GetMapping(value = "/azure-work-items/test-case-step/{id}", produces = "application/json")
    public ResponseEntity getLinkedAzureDevopsIssuesForSelectedTestRunTestCaseStep(int page, int limit, @PathVariable String id) {
        // The user is looked up before the id is parsed, so this lookup runs even for requests
        // that end in a 400.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TestRunTestCaseStep testRunTestCaseStep;
        try {
            testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));
            if (testRunTestCaseStep == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            } else {
                // The authorization check receives the account of the project that owns the step's
                // test run, the user's assignment on that project and the permission names; a null
                // result lets the request proceed, any other result is an error response returned
                // unchanged.
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                        testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
                        projectService.getAssignedUserByProjectAndUser(testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(), connectedUser.getId()),
                        Arrays.asList(new String[]{"MANAGE_TEST_CASE_EXECUTION", "VIEW_TEST_RUN"}));
                if (userAccountValidity != null) {
                    return userAccountValidity;
                }
            }
        } catch (IllegalArgumentException e) {
            // Reached when UUID.fromString rejects the path id.
            return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // Converts the 1-based page to the service's page index: page=1, limit=10 asks for index 0
        // with size 10; page=0 would pass -1.
        int selectedPage = page -1;
        List<TestRunTestCaseStepAzureDevopsWorkItem> linkedAzureDevopsWorkItems = testRunTestCaseService.getLinkedAzureDevopsWorkItemsByTestRunTestCaseStepPerPage(selectedPage, limit, testRunTestCaseStep);
        int total = testRunTestCaseService.countLinkedAzureDevopsWorkItemsByTestRunTestCaseStep(testRunTestCaseStep.getId());

        return new ResponseEntity<>(new LinkedAzureDevopsWorkItemsDataList(total, linkedAzureDevopsWorkItems), HttpStatus.OK);
    }

    /**
     * Pages through the links of every step in one test run, using the same 1-based page and limit
     * convention as the step endpoint.
     */
    @ApiOperation(value = "Get linked azure work items by test run")
    @GetMapping(value = "azure-work-items/test-run/{id}", produces = "application/json")
    public ResponseEntity getLinkedJiraIssuesForSelectedTestRun(int page, int limit, @PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Topic testRun;
        try {
            // The test run is loaded as a Topic through TopicService rather than through the test
            // run service.
            testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(
                        new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Super administrators skip both the expiry check and the project-role check; other
            // users are refused with 400 when the test run's account has expired.
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(testRun.getAccount())) {
                return new ResponseEntity(
                        new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);
            }
            // This check works on the user's project role only and, unlike the step endpoints,
            // also lists MANAGE_BACKLOG among the permission names; a false result gives 403
            // ACCESS_DENIED.
            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser,
                    projectService.getAssignedUserByProjectAndUser(testRun.getProject()
                            .getId(), connectedUser.getId()).getUserProjectRole(),
                    Arrays.asList(new String[]{"MANAGE_TEST_CASE_EXECUTION",
                            "MANAGE_BACKLOG", "VIEW_TEST_RUN"}))) {
                return new ResponseEntity<>(
                        new MessageResponseData(TestRunControllerResponseMessages.ACCESS_DENIED.name()), HttpStatus.FORBIDDEN);
            }
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(
                    new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // page=3 becomes index 2.
        int selectedPage = page -1;
        int total = testRunTestCaseService.countAllLinkedAzureWorkItemsByTestRun(testRun);
        List<TestRunTestCaseStepAzureDevopsWorkItem> linkedTickets = testRunTestCaseService.getLinkedAzureWorkItemsByTestRunPerPage(selectedPage, limit, testRun);

        return new ResponseEntity<>(new LinkedAzureDevopsWorkItemsDataList(total, linkedTickets), HttpStatus.OK);
    }

    /**
     * Returns every link of the step without paging, reduced to work item ids, with the count from
     * the same count query the paged endpoint uses.
     */
    @ApiOperation(value = "Get all linked azure Issues by test run test case step id")
    @GetMapping(value = "/azure-work-items/test-case-step/{id}/all", produces = "application/json")
    public ResponseEntity getLinkedAzureDevopsIssuesForSelectedTestRunTestCaseStep(@PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TestRunTestCaseStep testRunTestCaseStep;
        try {
            testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));
            if (testRunTestCaseStep == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            } else {
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                        testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
                        projectService.getAssignedUserByProjectAndUser(testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(), connectedUser.getId()),
                        Arrays.asList(new String[]{"MANAGE_TEST_CASE_EXECUTION", "VIEW_TEST_RUN"}));
                if (userAccountValidity != null) {
                    return userAccountValidity;
                }
            }
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // Fetches the full list; the total set below comes from a separate count query, not from
        // this list's size.
        List<TestRunTestCaseStepAzureDevopsWorkItem> linkedAzureDevopsIssues = testRunTestCaseService.getAllLinkedAzureDevopsWorkItemsByTestRunTestCaseStep(testRunTestCaseStep);
        AzureDevopsLinkListData returnedData = new AzureDevopsLinkListData();
        returnedData.setTotal(testRunTestCaseService.countLinkedAzureDevopsWorkItemsByTestRunTestCaseStep(testRunTestCaseStep.getId()));
        // Each link entity is reduced to its work item id before being sent.
        returnedData.setAzureLinks(buildAllAzureDevopsLinkedIssuesMap(linkedAzureDevopsIssues));

        return new ResponseEntity<>(returnedData, HttpStatus.OK);
    }

    /**
     * Answers only the link count, serialized by Spring as a JSON object with the single key
     * total, for example {"total": 3}.
     */
    @ApiOperation(value = "Get linked azureIssues Number by test run test case step id")
    @GetMapping(value = "/azure-work-items/test-case-step/{id}/count", produces = "application/json")
    public ResponseEntity getLinkedAzureDevopsIssuesCountForSelectedTestRunTestCaseStep(@PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TestRunTestCaseStep testRunTestCaseStep;
        try {
            testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));
            if (testRunTestCaseStep == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            } else {
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                        testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
                        projectService.getAssignedUserByProjectAndUser(testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(), connectedUser.getId()),
                        Arrays.asList(new String[]{"MANAGE_TEST_CASE_EXECUTION", "VIEW_TEST_RUN"}));
                if (userAccountValidity != null) {
                    return userAccountValidity;
                }
            }
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // A LinkedHashMap keeps the single key in insertion order in the JSON body.
        LinkedHashMap<String, Integer> returnedData = new LinkedHashMap<>();
        returnedData.put("total", testRunTestCaseService.countLinkedAzureDevopsWorkItemsByTestRunTestCaseStep(testRunTestCaseStep.getId()));

        return new ResponseEntity<>(returnedData, HttpStatus.OK);
    }

    /**
     * Creates one link per element of the request body, all attached to the step in the path, and
     * answers 201 LINK_CREATED once the loop finishes. An empty list skips the loop entirely, so
     * no validation or authorization check runs and the response is still 201.
     */
    @ApiOperation(value = "Link azureIssue to test run test case step")
    @PostMapping(value = "/azure-work-items/test-case-step/{id}/link", produces = "application/json")
    public ResponseEntity linkTestRunTestCaseStepToAzureDevopsIssue(@PathVariable String id, @RequestBody @Valid List<LinkAzureDevopsWorkItemsData> linkAzureIssuesData, BindingResult bindingResult) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            TestRunTestCaseStep testRunTestCaseStep = testRunTestCaseService.getStep(UUID.fromString(id));
            if (testRunTestCaseStep == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            } else {
                // The loop returns at the first element that fails a check; links for earlier
                // elements have already been passed to the service by then.
                for (LinkAzureDevopsWorkItemsData linkAzureDevopsWorkItemsData : linkAzureIssuesData) {
                    // Bean validation errors from @Valid are checked inside the loop, so they are
                    // only seen when the list has at least one element, and then they stop the
                    // request on the first pass.
                    if (bindingResult.getErrorCount() > 0) {
                        return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                    }
                    // The authorization check is repeated for every element and requires
                    // MANAGE_TEST_CASE_EXECUTION, a narrower permission list than the read
                    // endpoints use.
                    ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                            testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
                            projectService.getAssignedUserByProjectAndUser(testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(), connectedUser.getId()),
                            Arrays.asList(new String[]{"MANAGE_TEST_CASE_EXECUTION"}));
                    if (userAccountValidity != null) {
                        return userAccountValidity;
                    }
                    // A malformed topicLinkTypeId throws IllegalArgumentException here and ends in
                    // the same 400 INVALID_DATA as a malformed step id.
                    TopicLinkType topicLinkType = topicLinkTypeService.get(UUID.fromString(linkAzureDevopsWorkItemsData.getTopicLinkTypeId()));
                    if (topicLinkType == null) {
                        return new ResponseEntity<>(new MessageResponseData(TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    } else if (!topicLinkType.getLinkType().equalsIgnoreCase((TopicLinkTypes.AZURE_DEVOPS.name()))) {
                        return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_LINK_TYPE.name()), HttpStatus.BAD_REQUEST);
                    }
                    // Each stored link records the work item id, the step, the creating user and
                    // the link type.
                    testRunTestCaseService.createTestRunTestCaseStepAzureDevopsWorkItem(new TestRunTestCaseStepAzureDevopsWorkItem(linkAzureDevopsWorkItemsData.getWorkItemsId(), testRunTestCaseStep, connectedUser, topicLinkType));
                }
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.LINK_CREATED.name()), HttpStatus.CREATED);
            }
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The path id here identifies the link record, not the step; the step and project used for
     * authorization are reached through that record.
     */
    @ApiOperation(value = "Unlink azure issue  from test Run TestCase Step")
    @DeleteMapping(value = "/azure-work-items/{id}/unlink", produces = "application/json")
    public ResponseEntity unlinkAzureDevopsIssueFromTestRunTestCaseStep(@PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            TestRunTestCaseStepAzureDevopsWorkItem testRunTestCaseStepAzureDevopsWorkItem = testRunTestCaseService.getTestRunTestCaseAzureDevopsWorkItemsById(UUID.fromString(id));
            if (testRunTestCaseStepAzureDevopsWorkItem == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.LINKED_AZURE_WORK_ITEM_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Authorization must go through the step, because the link record itself carries no
            // project.
            TestRunTestCaseStep testRunTestCaseStep = testRunTestCaseStepAzureDevopsWorkItem.getTestRunTestCaseStep();
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(), connectedUser.getId()),
                    Arrays.asList(new String[]{"MANAGE_TEST_CASE_EXECUTION", "MANAGE_BACKLOG"}));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Removal happens only after the authorization check passes; the success response
            // below is sent only when the try block completes.
            testRunTestCaseService.unlinkTestRunTestCaseStepAzureDevopsIssue(testRunTestCaseStepAzureDevopsWorkItem);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.AZURE_WORKITEM_UNLINKED_SUCCESSFULLY.name()), HttpStatus.OK);
    }

    /**
     * Converts link entities into response items holding only the work item id, keeping the input
     * order; an empty input yields an empty list.
     */
    private List<AzureDevopsLinkData> buildAllAzureDevopsLinkedIssuesMap(List<TestRunTestCaseStepAzureDevopsWorkItem> linkedAzureDevopsWorkItems) {
        List<AzureDevopsLinkData> returnedData = new ArrayList<>();
        for (TestRunTestCaseStepAzureDevopsWorkItem azureWorkItem : linkedAzureDevopsWorkItems) {
            AzureDevopsLinkData newItem = new AzureDevopsLinkData();
            newItem.setWorkItemId(azureWorkItem.getWorkItemId());
            returnedData.add(newItem);
        }
        return returnedData;
    }
}
