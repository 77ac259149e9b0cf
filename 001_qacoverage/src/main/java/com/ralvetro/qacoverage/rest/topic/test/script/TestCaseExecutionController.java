/*
 * Returns one page of the recorded executions of a single test-case topic, each with its run,
 * executor, timestamp and linked tickets. The request handler resolves the connected user, loads
 * the topic by UUID and checks that the user may manage or view test cases in the topic's account
 * and project. It then checks that the topic's category is the test-case category, counts all
 * executions and fetches the requested page. buildTestCaseExecutionDataList maps each row through
 * buildTestCaseExecutionData. That method borrows TestRunController helpers for run data and
 * avatar paths, and queries TestRunTestCaseService for linked tickets, Jira issues and Azure
 * DevOps work items.
 */
package com.ralvetro.qacoverage.rest.topic.test.script;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepAzureDevopsWorkItem;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.test.run.TestRunController;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkedAzureDevopsWorkItemData;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkedJiraIssueData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseLinkedTicketData;
import com.ralvetro.qacoverage.rest.test.run.dto.TopicData;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TestCaseExecutionData;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TestCaseExecutionDataList;
import com.ralvetro.qacoverage.rest.topic.test.script.dto.TopicTestScriptControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mounted under /test-case and accepts cross-origin calls from any origin.
 */
@RestController
@RequestMapping("/test-case")
@CrossOrigin(value = "*")
@Api(value = "/test-case")
public class TestCaseExecutionController {

    /**
     * Gives the license type and machine id that decide how the test-case category name is
     * compared.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;
    @Autowired
    private UserService userService;
    @Autowired
    private TopicService topicService;
    

    @Value("${account.default}")
    private String defaultAccountName;

    @Autowired
    private TestRunTestCaseService testRunTestCaseService;
    /**
     * Not called as an endpoint here; it supplies the helpers that build run topic data and avatar
     * paths.
     */
    @Autowired
    private TestRunController testRunController;

    @Autowired
    private ProjectService projectService;

    /**
     * The page parameter is 1-based and is turned into a zero-based index before the query. The
     * total in the response covers every execution, not only the page returned.
     */
    @ApiOperation(value = "Get All test case executions ")
    @GetMapping(value = "/{id}/executions", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getTestCaseExections(@PathVariable(value = "id", required = true) String id, @RequestParam int page, @RequestParam int limit) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // The connected user is resolved outside the try block, so only failures from the topic
        // lookup and the checks map to INVALID_DATA.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        ResponseEntity userAccountValidity;
        Topic topic;
        // UUID.fromString throws IllegalArgumentException for a malformed id such as "abc", and
        // the catch turns that into 400 INVALID_DATA.
        try {
            topic = topicService.get(UUID.fromString(id));

            if (topic == null) {
                return new ResponseEntity(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.TOPIC_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }

            // A non-null result is a ready-made refusal and is returned unchanged; null means the
            // user holds MANAGE_TEST_CASE or VIEW_TEST_CASE for this account and project.
            userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_CASE", "VIEW_TEST_CASE"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Topic must be a test case; the category name is SHA-1 encoded for on-premise licenses
            String tcCat = TopicCategories.TEST_CASE.name();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                tcCat = LicenseValuesCryptor.sha1Encode(tcCat, this.licenseConfig.getOriginalMachineId());
            }
            // The comparison ignores case. Any topic outside the test-case category gets 400
            // WRONG_TOPIC_TYPE_CATEGORY_USED instead of an empty list.
            if (!tcCat.equalsIgnoreCase(topic.getTopicCategory().getName())) {
                return new ResponseEntity(
                        new MessageResponseData(TopicTestScriptControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED
                                .name()),
                        HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(
                    new MessageResponseData(TopicTestScriptControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);

        }
        // For example, page=1 and limit=20 ask the service for page index 0 with 20 rows.
        int selectedPage = page - 1;
        // The count is taken apart from the page query so the client can work out how many pages
        // exist.
        int total = testRunTestCaseService.countAllByTestCase(topic);
        List<TestRunTestCase> testRunTestCases = testRunTestCaseService.getTestRunTestCasesByTestCasePerPage(topic, selectedPage, limit); 
       
        return new ResponseEntity(
                new TestCaseExecutionDataList(total, buildTestCaseExecutionDataList(testRunTestCases,connectedUser)),
                HttpStatus.OK);

    }
    

    /**
     * Keeps the order of the input rows. An empty input gives an empty list.
     */
    public List<TestCaseExecutionData> buildTestCaseExecutionDataList(List<TestRunTestCase> testRunTestCases,User connectedUser) {
        List<TestCaseExecutionData> itemsList = new ArrayList<>();
        for (TestRunTestCase testRunTestCase : testRunTestCases) {
            itemsList.add(buildTestCaseExecutionData(testRunTestCase,connectedUser));
        }
        return itemsList;
    }

    private TestCaseExecutionData buildTestCaseExecutionData(TestRunTestCase testRunTestCase, User connectedUser) {
        // Describes the test run that contains this execution, as built for the connected user.
        TopicData topic = testRunController.buildTopicDataItem(testRunTestCase.getTestRun(), connectedUser);
        // Both values stay empty strings when the execution has neither a Jenkins source nor a
        // recorded user.
        String executedByAvatarPath = "";
        String executedBy = "";

        // Jenkins takes precedence only when the row is flagged as run by Jenkins and its run has
        // a Jenkins connection. Otherwise the recorded executing user is used if present.
        if (testRunTestCase.isExecutedByJenkins() && testRunTestCase.getTestRun().getTestRunJenkinsConnection() != null) {
            JenkinsConnection jenkinsConnection = testRunTestCase.getTestRun().getTestRunJenkinsConnection().getJenkinsConnection();
            executedByAvatarPath = testRunController.getJenkinsUserAvatarPath(jenkinsConnection);
            executedBy = jenkinsConnection.getDisplayedUsername();
        } else if (testRunTestCase.getExecutedBy() != null) {
            executedByAvatarPath = testRunController.getUserAvatarPath(testRunTestCase.getExecutedBy());
            executedBy = testRunTestCase.getExecutedBy().getFullName();
        }
        List<TestRunTestCaseLinkedTicketData> linkedTicketsData = new ArrayList<>();
        List<TestRunTestCaseStepTicket> linkedTickets = testRunTestCaseService.getLinkedTicketsByTestRunTestCase(testRunTestCase);
        for (TestRunTestCaseStepTicket testRunTestCaseStepTicket : linkedTickets) {
            Topic linkedTopic = testRunTestCaseStepTicket.getTopicTicket();
            // Both flags are false when the ticket has private users but is not private for this
            // user. isPublic is true only when the private-user list is empty.
            boolean isPrivateForConnectedUser = !linkedTopic.getTopicPrivateUsers().isEmpty() && linkedTopic.isPrivateFor(connectedUser);
            boolean isPublic = linkedTopic.getTopicPrivateUsers().isEmpty();
            // The link-type title is looked up in the connected user's account language.
            linkedTicketsData.add(new TestRunTestCaseLinkedTicketData(linkedTopic.getId().toString(), linkedTopic.getKey(), topicService.getTitle(linkedTopic),
                    linkedTopic.getTopicType().getName(), testRunTestCaseStepTicket.getTopicLinkType().getColor(),
                    testRunTestCaseStepTicket.getTopicLinkType().getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle(),
                    isPrivateForConnectedUser, isPublic));
        }
        List<LinkedJiraIssueData> linkedJiraIssues = new ArrayList<>();
        List<TestRunTestCaseStepJiraIssue> issues = testRunTestCaseService.getAllLinkedJiraIssuesByTestRunTestCase(testRunTestCase);
        for (TestRunTestCaseStepJiraIssue testRunTestCaseStepJira : issues) {
            linkedJiraIssues.add(new LinkedJiraIssueData(testRunTestCaseStepJira.getId().toString(),
                    testRunTestCaseStepJira.getIssueId(),
                    testRunTestCaseStepJira.getTopicLinkType()));
        }
        List<LinkedAzureDevopsWorkItemData> linkedAzureItems = new ArrayList<>();
        List<TestRunTestCaseStepAzureDevopsWorkItem> azureItems = testRunTestCaseService
                .getAllLinkedAzureDevopsWorkItemsByTestRunTestCase(testRunTestCase);
        for (TestRunTestCaseStepAzureDevopsWorkItem el : azureItems) {
            // The work-item id is narrowed to int for the response model.
            linkedAzureItems.add(new LinkedAzureDevopsWorkItemData(el.getId().toString(), el.getTopicLinkType(), el.getWorkItemId().intValue()));
        }
        // A new formatter is built on every call and set to the account's time zone, so the same
        // instant reads differently for accounts in different zones.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        // The last update time counts as the execution time; the creation time is used only when
        // the row was never updated.
        String executedAt = testRunTestCase.getUpdatedAt() != null ? dateFormatter.format(testRunTestCase.getUpdatedAt()) : dateFormatter.format(testRunTestCase.getCreatedAt());
        // The overall status is sent as its id string, not as a name.
        TestCaseExecutionData returnedData = new TestCaseExecutionData(testRunTestCase.getId().toString(), topic, testRunTestCase.getOverallStatus().getId().toString(),
                 testRunTestCase.getExecutionTime(), executedBy, executedByAvatarPath, executedAt, testRunTestCase.getOverallActualResult(), linkedTicketsData, linkedJiraIssues, linkedAzureItems);
        return returnedData;
    }

}
