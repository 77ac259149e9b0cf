/*
 * Serves the REST endpoints under /test-run, which link test cases to a test run and record their
 * execution. Every handler follows the same shape. It resolves the connected user, loads the run
 * or run item from a UUID path value, checks that the topic's category name matches, and asks
 * QacoverageUtils.checkUserAuthorization for a rejection. Only then does it read or change data.
 * Writes go through the private patch, assign and reorder helpers, and each patch or membership
 * change also writes a TopicFieldHistory entry. Reads are shaped into DTOs by the build* helpers,
 * which assemble avatar URLs from two system parameters of the default account.
 */
package com.ralvetro.qacoverage.rest.test.run;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicCloneStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicEditStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicTestScripts;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCloneStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryTestRunTestCaseUpdateValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepAzureDevopsWorkItem;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.result.status.dto.TestResultStatusControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkedAzureDevopsWorkItemData;
import com.ralvetro.qacoverage.rest.test.run.dto.LinkedJiraIssueData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunCloneData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseAssigneeData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseDataList;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseDataListItem;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseLinkedTicketData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCasePatchData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCasePostData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseStepData;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseStepPatchData;
import com.ralvetro.qacoverage.rest.test.run.dto.TopicData;
import com.ralvetro.qacoverage.rest.test.run.dto.TopicDataList;
import com.ralvetro.qacoverage.rest.topic.TopicController;
import com.ralvetro.qacoverage.rest.topic.dto.MoveTopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicEditStatusData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldStatusValueData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusTitleData;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicOrderService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this as a REST controller. A malformed UUID in a path or body makes
 * UUID.fromString throw IllegalArgumentException, and each handler turns that into INVALID_DATA
 * with HTTP 400 rather than a server error.
 */
@RestController
@RequestMapping("/test-run")
@CrossOrigin("*")
@Api("/test-run")
public class TestRunController {

    @Autowired
    private UserService userService;

    @Autowired
    private TopicOrderService topicOrderService;

    @Autowired
    private TopicCategoryService topicCategoryService;

    @Autowired
    private TopicService topicService;

    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * Account name used only as the key for the ftp_host_url and ftp_folder_path system parameter
     * lookups, which build every avatar and icon URL in this class.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    @Autowired
    private TestResultStatusService testResultStatusService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private TestRunTestCaseService testRunTestCaseService;

    @Autowired
    private TopicFieldService topicFieldService;

    @Autowired
    private TopicTypeService topicTypeService;

    @Autowired
    private TopicFieldStatusService topicFieldStatusService;

    @Autowired
    private TopicTestScriptService testScriptService;

    @Autowired
    private TopicFolderService topicFolderService;

    @Autowired
    private TopicListViewService topicListViewService;

    /**
     * Another controller, injected so its buildFieldValueData can be reused for the folder
     * listing. The field values there then follow the user's configured list view columns.
     */
    @Autowired
    private TopicController topicController;

    /**
     * Supplies the license type and original machine id. When the type is ON_PREMISE, category
     * names are compared in their LicenseValuesCryptor.sha1Encode form instead of as plain enum
     * names.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    private static final Logger LOGGER = LogManager.getLogger(TestRunController.class);

    /**
     * Receives bulk patches of a run's items together with the TopicBulkEditStatus record that
     * clients poll through the edit-status endpoint.
     */
    @Autowired
    private TestRunTestCaseBulkEditBean testRunTestCaseBulkEditBean;

    @Autowired
    private TopicFieldHistoyService topicFieldHistoryService;

    /**
     * Lists a folder's topics one page at a time and marks each one as linked to this run or not.
     * The expired-account check is skipped for super administrators. Unlike the other handlers,
     * this one also rejects an unknown folder.
     */
    @ApiOperation("Get All test cases by folder and test run per page")
    @GetMapping(value = "/{id}/folder/{folderId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAllTestCasesByFolderForTestRunPerPage(@PathVariable String folderId, @PathVariable String id,
                                                                   @RequestParam(required = true) int page,
                                                                   @RequestParam(required = true) int limit,
                                                                   @RequestParam(required = false) String search) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            Topic testRun = topicService.get(UUID.fromString(id));
            if (testRun == null)
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // Only this handler checks account expiry. A super administrator gets through even
            // when the run's account has expired.
            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(testRun.getAccount()))
                return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
                        HttpStatus.BAD_REQUEST);
            // The expected category name has to be built the same way the stored one was. On
            // ON_PREMISE licenses it is encoded with the machine id, otherwise the comparison on
            // the next line would reject every run.
            String trCat = TopicCategories.TEST_RUN.name();
            if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, this.licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat))
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);

            TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
            if (topicFolder == null)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // A non-null result is a ready-made error response and is returned as is. Null means
            // the user passed the check with one of the listed permissions.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_RUN", "MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;

            // Clients send 1-based page numbers and the service takes 0-based ones, so page=1
            // becomes selectedPage=0.
            int selectedPage = page - 1;

            int total = 0;

            List<UUID> folderIds = new ArrayList<>();
            folderIds.add(topicFolder.getId());

            // The user's saved ordering for this category and project, if one exists, is passed to
            // the page query so rows come back in the order the user arranged.
            TopicCategory topicCat = topicCategoryService.getTopicCategoryByName(trCat);
//          Check if user has topics order
            TopicOrder order = topicOrderService.getByUserAndCategoryAndProject(connectedUser, topicCat, topicFolder.getProject());
            List<Topic> topics;
            // A non-empty search term switches both the page query and the total count to their
            // keyword variants, so the total always matches the filter in use.
            if (!QacoverageUtils.isNullOrEmpty(search)) {
                topics = topicService.getAllPerPageAndKeyword(selectedPage, limit, search, folderIds, trCat, order);
                total = topicService.countAllByKeyword(search, folderIds, connectedUser);
            } else {
                topics = topicService.getAllPerPage(selectedPage, limit, folderIds, trCat, order);
                total = topicService.countAll(folderIds, connectedUser);
            }

            // Total is the count of all matching topics, not the size of this page. Clients use it
            // to work out how many pages there are.
            return new ResponseEntity(new TopicDataList(total, this.buildTopicsDataList(topics, connectedUser, testRun)), HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns one page of the run's items with full list-row data. Read access also accepts
     * VIEW_TEST_RUN, which the write endpoints do not.
     */
    @ApiOperation("Get All test cases by test run ")
    @GetMapping(value = "/{id}/test-cases")
    public ResponseEntity getAllTestCasesByTestRunPerPage(@PathVariable String id,
                                                          @RequestParam(required = true) int page,
                                                          @RequestParam(required = true) int limit) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        Topic testRun;
        try {
            testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            String trCat = TopicCategories.TEST_RUN.name();
            if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, this.licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat))
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_RUN", "VIEW_TEST_RUN", "MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        int selectedPage = page - 1;
        // The count is taken over the whole run, separately from the page fetch that follows.
        int total = this.testRunTestCaseService.countAllByTestRun(testRun);

        List<TestRunTestCase> testRunTestCases = this.testRunTestCaseService.getByTestRunPerPage(testRun, selectedPage, limit);
        return new ResponseEntity(new TestRunTestCaseDataList(total, this.buildTestRunTestCasesListData(testRunTestCases, connectedUser)), HttpStatus.OK);

    }

    /**
     * Returns every item in the run, unpaged, as plain maps holding only the test case id and key.
     * This keeps the payload small when a client just needs to know what is already in the run.
     */
    @ApiOperation("Get All test cases by test run ")
    @GetMapping(value = "/{id}/test-cases/all")
    public ResponseEntity getAllTestCasesByTestRun(@PathVariable String id) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        Topic testRun;
        try {
            testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            String trCat = TopicCategories.TEST_RUN.name();
            if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, this.licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat))
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_RUN", "VIEW_TEST_RUN", "MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        List<Object> returnedList = new ArrayList<>();
        List<TestRunTestCase> testRunTestCases = this.testRunTestCaseService.getByTestRun(testRun);
        for (TestRunTestCase testRunTestCase : testRunTestCases) {

            Map<String, String> item = new HashMap<>();
            item.put("testCaseId", testRunTestCase.getTestCase().getId().toString());
            item.put("testCaseKey", testRunTestCase.getTestCase().getKey());

            returnedList.add(item);
        }
        return new ResponseEntity(returnedList, HttpStatus.OK);

    }

    /**
     * Adds and removes test cases in one request. All additions run before any removal. On the
     * first invalid id or assignee the handler returns an error, but items processed before that
     * point have already been saved and stay saved.
     */
    @ApiOperation("Add/Remove test case to test run ")
    @PatchMapping(value = "/{id}/test-case", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity associateTestCaseToTestRun(@PathVariable String id,
                                                     @RequestBody TestRunTestCasePostData testRunTestCasePostData) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        Topic testRun;
        try {
            testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            String trCat = TopicCategories.TEST_RUN.name();
            if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, this.licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat))
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_RUN", "MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;

            // The add list is iterated directly, so the request must provide it even if it is
            // empty.
            for (String testCaseId : testRunTestCasePostData.getTestCaseIdsToAdd()) {

                Topic testCase = topicService.get(UUID.fromString(testCaseId));
                if (testCase == null)
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                // The same encoding rule used for the run category applies to the test case
                // category.
                String tcCat = TopicCategories.TEST_CASE.name();
                if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                    tcCat = LicenseValuesCryptor.sha1Encode(tcCat, this.licenseConfig.getOriginalMachineId());
                }
                if (!testCase.getTopicCategory().getName().equalsIgnoreCase(tcCat))
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_CASE.name()), HttpStatus.BAD_REQUEST);

                List<User> assignedUsers = new ArrayList<>();
                // Assignees are checked again for every test case, against that test case's
                // project. A user not assigned to that project fails the whole remaining request
                // with USER_NOT_ASSIGNED.
                if (testRunTestCasePostData.getAssigneeIds() != null && !testRunTestCasePostData.getAssigneeIds().isEmpty()) {
                    for (String assigneeId : testRunTestCasePostData.getAssigneeIds()) {
                        if (assigneeId == null)
                            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
                        User user = userService.get(UUID.fromString(assigneeId));
                        if (user == null) {
                            return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
                        }
                        if (this.projectService.getAssignedUserByProjectAndUser(testCase.getProject().getId(), user.getId()) == null) {
                            return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.BAD_REQUEST);
                        }
                        assignedUsers.add(user);
                    }
                }
                // Adding a test case that is already in the run does nothing, so repeated or
                // duplicate ids do not create a second row.
                this.addTestCaseToTestRun(testRun, testCase, assignedUsers, connectedUser);
            }

            for (String testCaseId : testRunTestCasePostData.getTestCaseIdsToRemove()) {

                Topic testCase = topicService.get(UUID.fromString(testCaseId));
                if (testCase == null)
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                String tcCat = TopicCategories.TEST_CASE.name();
                if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                    tcCat = LicenseValuesCryptor.sha1Encode(tcCat, this.licenseConfig.getOriginalMachineId());
                }
                if (!testCase.getTopicCategory().getName().equalsIgnoreCase(tcCat))
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_CASE.name()), HttpStatus.BAD_REQUEST);

                // Removing a test case that is not in the run is an error (404), not a silent
                // no-op.
                TestRunTestCase testRunTestCase = this.testRunTestCaseService.getByTestRunAndTestCase(testRun, testCase);
                if (testRunTestCase == null)
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                this.deleteTestRunTestCase(connectedUser, testRunTestCase);
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // The response is the full, unpaged list of the run's items after all changes.
        List<TestRunTestCase> testRunTestCases = this.testRunTestCaseService.getByTestRun(testRun);
        return new ResponseEntity(this.buildTestRunTestCasesListData(testRunTestCases, connectedUser), HttpStatus.OK);

    }

    /**
     * Moves one item within its run's ordering. The value "after" is either the word "first",
     * matched case-insensitively, or the id of the item the moved one should follow. The target
     * must belong to the same run.
     */
    @ApiOperation("Reorder test case in test run")
    @PatchMapping(value = "/test-case/{id}/move", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity reorderTestCaseUnderTestRun(@PathVariable String id, @RequestBody MoveTopicData moveTopicData) {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            TestRunTestCase testRunTestCase = this.testRunTestCaseService.get(UUID.fromString(id));
            if (testRunTestCase == null)
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRunTestCase.getTestRun().getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRunTestCase.getTestRun().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_RUN", "MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;

            if (moveTopicData.getAfter().equalsIgnoreCase("first")) {
                this.reorderTestCasesAfterMoveToFirst(testRunTestCase);
            } else {
                TestRunTestCase afterTestRunTestCase = this.testRunTestCaseService.get(UUID.fromString(moveTopicData.getAfter()));
                if (afterTestRunTestCase == null)
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                if (!afterTestRunTestCase.getTestRun().isEqualTo(testRunTestCase.getTestRun()))
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_MISMATCH.name()), HttpStatus.BAD_REQUEST);

                // The direction depends on the current orders. A move to a later position shifts
                // the items in between up by one slot, and a move to an earlier position shifts
                // them down.
                if (testRunTestCase.getOrder() < afterTestRunTestCase.getOrder()) {
                    this.reorderTestCasesDownMove(testRunTestCase, afterTestRunTestCase);
                } else {
                    this.reorderTestCasesUpMove(testRunTestCase, afterTestRunTestCase);
                }
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_CASE_MOVED.name()), HttpStatus.OK);
    }

    /**
     * Starts a bulk edit of the run's items. A status record is saved as IN_PROGRESS first, and
     * its id is returned so the client can poll the edit-status endpoint. The actual patching is
     * handed to the bulk edit bean together with that record.
     */
    @ApiOperation("edit test case status in test run")
    @PatchMapping(value = "{id}/test-cases", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editMultipleTestCasesUnderTestRun(@PathVariable String id, @RequestBody TestRunTestCasePatchData testRunTestCasePatchData) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        Topic testRun = null;
        TopicBulkEditStatus status = null;
        try {
            testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            String trCat = TopicCategories.TEST_RUN.name();
            if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, this.licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat))
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;

            status = new TopicBulkEditStatus(TopicEditStatuses.IN_PROGRESS, testRun.getAccount());
            status = topicService.saveTopicEditStatus(status);
            TopicEditStatusData returnedData = new TopicEditStatusData();
            // If saving the status returns null, the client gets an empty TopicEditStatusData and
            // has no id to poll.
            if (status != null) {
                returnedData = new TopicEditStatusData(status.getId().toString(), status.getStatus().name(), status.getEditedTopicsNumber());
            }

            testRunTestCaseBulkEditBean.patchMultipleTestCases(testRunTestCasePatchData, testRun, connectedUser, status);
            return new ResponseEntity(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * Reports the current state and edited-topic count of a bulk edit status record that the
     * previous endpoint created.
     */
    @ApiOperation("Get bulk edit tr tc status")
    @GetMapping(value = "/edit-status/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getEditTopicStatus(@PathVariable String id) {

        try {
            TopicBulkEditStatus status = this.topicService.getEditStatusById(UUID.fromString(id));
            if (status == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.STATUS_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            TopicEditStatusData returnedData = new TopicEditStatusData(status.getId().toString(), status.getStatus().name(), status.getEditedTopicsNumber());
            return new ResponseEntity(returnedData, HttpStatus.OK);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * Patches each listed item with the same data and returns the patched items as list rows.
     * Authorization and status validation run per item. An error on one item returns at once, and
     * items patched before it stay changed.
     */
    @ApiOperation("edit test case status in test run")
    @PatchMapping(value = "/test-case", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editTestCaseUnderTestRun(@RequestBody TestRunTestCasePatchData testRunTestCasePatchData) {
        List<TestRunTestCase> testRunTestCases = new ArrayList<>();
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        for (String trTcid : testRunTestCasePatchData.getTrTcIds()) {

            try {
                TestRunTestCase testRunTestCase = this.testRunTestCaseService.get(UUID.fromString(trTcid));
                if (testRunTestCase == null)
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRunTestCase.getTestRun().getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRunTestCase.getTestRun().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
                if (userAccountValidity != null)
                    return userAccountValidity;

                // An empty or missing status id means the status is left unchanged. When one is
                // given, it must exist and be active, otherwise the request is refused before any
                // change.
                if (!QacoverageUtils.isNullOrEmpty(testRunTestCasePatchData.getOverallStatusId())) {
                    TestResultStatus testResultStatus = this.testResultStatusService.get(UUID.fromString(testRunTestCasePatchData.getOverallStatusId()));
                    if (testResultStatus == null) {
                        return new ResponseEntity(new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                    }
                    if (!(testResultStatus.isActive())) {
                        return new ResponseEntity(new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()), HttpStatus.UNAUTHORIZED);
                    }
                }

                this.patchTestRunTestCase(testRunTestCase, testRunTestCasePatchData, connectedUser);
                testRunTestCases.add(testRunTestCase);
            } catch (IllegalArgumentException exception) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }

        }
        return new ResponseEntity(this.buildTestRunTestCasesListData(testRunTestCases, connectedUser), HttpStatus.OK);
    }


    /**
     * Sets or clears the assignee on each listed item. A null assigneeId clears it, but cleared
     * items are not added to the response list, so an unassign-only request returns an empty list.
     */
    @ApiOperation("edit test case assignee in test run tc")
    @PatchMapping(value = "/test-case/assignee", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editTestCaseAssigneeUnderTestRun(@RequestBody TestRunTestCaseAssigneeData testRunTestCaseAssigneeData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if ((testRunTestCaseAssigneeData.getTrTcIds() == null) || (testRunTestCaseAssigneeData.getTrTcIds().isEmpty())) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        List<TestRunTestCase> testRunTestCases = new ArrayList<>();
        for (String trTcid : testRunTestCaseAssigneeData.getTrTcIds()) {
            try {
                TestRunTestCase testRunTestCase = this.testRunTestCaseService.get(UUID.fromString(trTcid));
                if (testRunTestCase == null)
                    return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRunTestCase.getTestRun().getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRunTestCase.getTestRun().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
                if (userAccountValidity != null)
                    return userAccountValidity;

                if (testRunTestCaseAssigneeData.getAssigneeId() == null) {
                    this.unassignUserFromTestRunTestCase(testRunTestCase);
                } else {
                    User user = userService.get(UUID.fromString(testRunTestCaseAssigneeData.getAssigneeId()));

                    if (user == null) {
                        return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
                    }
                    // Membership is checked against the test case's project, not the run's. For
                    // test cases added through this controller the two are normally the same.
                    if (projectService.getAssignedUserByProjectAndUser(testRunTestCase.getTestCase().getProject().getId(), user.getId()) != null) {
                        this.assignUserToTestRunTestCase(testRunTestCase, user, connectedUser);
                        testRunTestCases.add(testRunTestCase);
                    } else {
                        return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.BAD_REQUEST);
                    }

                }
            } catch (IllegalArgumentException exception) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }

        }
        return new ResponseEntity(this.buildTestRunTestCasesListData(testRunTestCases, connectedUser), HttpStatus.OK);
    }

    /**
     * Applies one assignee, or none, to every item the service reports as following the given item
     * in the run. The assignee is validated once before the loop, so either all of those items are
     * changed or none are.
     */
    @ApiOperation("edit test case in test run")
    @PatchMapping(value = "/test-case/{id}/assignee/below", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editBelowTestCaseAssigneeUnderTestRun(@PathVariable String id, @RequestBody TestRunTestCaseAssigneeData testRunTestCaseAssigneeData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            TestRunTestCase testRunTestCase = this.testRunTestCaseService.get(UUID.fromString(id));
            if (testRunTestCase == null)
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRunTestCase.getTestRun().getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRunTestCase.getTestRun().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;

            User assignee = null;
            if (testRunTestCaseAssigneeData.getAssigneeId() != null) {
                assignee = userService.get(UUID.fromString(testRunTestCaseAssigneeData.getAssigneeId()));

                if (assignee == null) {
                    return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
                }
                if (projectService.getAssignedUserByProjectAndUser(testRunTestCase.getTestCase().getProject().getId(), assignee.getId()) == null) {
                    return new ResponseEntity(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()), HttpStatus.BAD_REQUEST);
                }
            }

            for (TestRunTestCase trTc : this.testRunTestCaseService.getTestRunTestCasesAfterSelected(testRunTestCase)) {
                if (assignee == null) {
                    this.unassignUserFromTestRunTestCase(trTc);
                } else {
                    this.assignUserToTestRunTestCase(trTc, assignee, connectedUser);
                }
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.BELOW_TEST_CASES_EDITED.name()), HttpStatus.OK);
    }


    /**
     * Returns the detail view of one run item: its overall status and result plus its steps,
     * sorted by test case step order.
     */
    @ApiOperation("get test run test case")
    @GetMapping(value = "/test-case/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getTestRunTestCase(@PathVariable String id) {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        TestRunTestCase testRunTestCase;

        try {
            testRunTestCase = this.testRunTestCaseService.get(UUID.fromString(id));
            if (testRunTestCase == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRunTestCase.getTestRun().getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRunTestCase.getTestRun().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_RUN", "VIEW_TEST_RUN", "MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity(this.buildTestRunTestCaseItem(testRunTestCase, connectedUser), HttpStatus.OK);
    }

    /**
     * Applies the same patch data to every item the service reports as following the given item.
     * The status id is validated once, and each item then gets its own history entry.
     */
    @ApiOperation("edit test case in test run")
    @PatchMapping(value = "/test-case/{id}/below", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editBelowTestCaseUnderTestRun(@PathVariable String id, @RequestBody TestRunTestCasePatchData testRunTestCasePatchData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            TestRunTestCase testRunTestCase = this.testRunTestCaseService.get(UUID.fromString(id));
            if (testRunTestCase == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRunTestCase.getTestRun().getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRunTestCase.getTestRun().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;

            if (!QacoverageUtils.isNullOrEmpty(testRunTestCasePatchData.getOverallStatusId())) {
                TestResultStatus testResultStatus = this.testResultStatusService.get(UUID.fromString(testRunTestCasePatchData.getOverallStatusId()));
                if (testResultStatus == null) {
                    return new ResponseEntity(new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                if (!(testResultStatus.isActive())) {
                    return new ResponseEntity(new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()), HttpStatus.UNAUTHORIZED);
                }
            }
            for (TestRunTestCase trTc : this.testRunTestCaseService.getTestRunTestCasesAfterSelected(testRunTestCase)) {
                this.patchTestRunTestCase(trTc, testRunTestCasePatchData, connectedUser);
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.BELOW_TEST_CASES_EDITED.name()), HttpStatus.OK);
    }


    /**
     * Applies the same patch data to every item in the run. The response message is the same one
     * used by the "below" edit.
     */
    @ApiOperation("edit test case in test run")
    @PatchMapping(value = "/{id}/test-cases/all", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editAllTestCasesUnderTestRun(@PathVariable String id, @RequestBody TestRunTestCasePatchData testRunTestCasePatchData) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            Topic testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            String trCat = TopicCategories.TEST_RUN.name();
            if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, this.licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat))
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;

            if (!QacoverageUtils.isNullOrEmpty(testRunTestCasePatchData.getOverallStatusId())) {
                TestResultStatus testResultStatus = this.testResultStatusService.get(UUID.fromString(testRunTestCasePatchData.getOverallStatusId()));
                if (testResultStatus == null) {
                    return new ResponseEntity(new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                if (!(testResultStatus.isActive())) {
                    return new ResponseEntity(new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()), HttpStatus.UNAUTHORIZED);
                }
            }
            for (TestRunTestCase trTc : this.testRunTestCaseService.getByTestRun(testRun)) {
                this.patchTestRunTestCase(trTc, testRunTestCasePatchData, connectedUser);
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.BELOW_TEST_CASES_EDITED.name()), HttpStatus.OK);
    }

    /**
     * Updates one step of a run item, its status and/or actual result. Authorization goes through
     * the step's run item to the run's project.
     */
    @ApiOperation("edit test case step in test run")
    @PatchMapping(value = "/test-case-step/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editTestCaseStepUnderTestRun(@PathVariable String id, @RequestBody TestRunTestCaseStepPatchData testRunTestCaseStepPatchData) {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            TestRunTestCaseStep testRunTestCaseStep = this.testRunTestCaseService.getStep(UUID.fromString(id));
            if (testRunTestCaseStep == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRunTestCaseStep.getTestRunTestCase().getTestRun().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_CASE_EXECUTION"));
            if (userAccountValidity != null)
                return userAccountValidity;

            if (!QacoverageUtils.isNullOrEmpty(testRunTestCaseStepPatchData.getOverallStatusId())) {
                TestResultStatus testResultStatus = this.testResultStatusService.get(UUID.fromString(testRunTestCaseStepPatchData.getOverallStatusId()));
                if (testResultStatus == null) {
                    return new ResponseEntity(new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                if (!(testResultStatus.isActive())) {
                    return new ResponseEntity(new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_IS_DEACTIVATED.name()), HttpStatus.UNAUTHORIZED);
                }
            }

            this.patchTestRunTestCaseStep(testRunTestCaseStep, testRunTestCaseStepPatchData, connectedUser);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_TEST_CASE_STEP_EDITED.name()), HttpStatus.OK);
    }

    /**
     * Starts a clone of a run and answers 201 with a clone status id that the client can poll
     * through /clone/status/{statusId}.
     */
    @ApiOperation("Clone test run using given options")
    @PostMapping(value = "/{id}/clone", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity cloneTestRun(@PathVariable String id, @RequestBody TestRunCloneData testRunCloneData) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            Topic testRun = topicService.get(UUID.fromString(id));
            if (testRun == null) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            String trCat = TopicCategories.TEST_RUN.name();
            if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                trCat = LicenseValuesCryptor.sha1Encode(trCat, this.licenseConfig.getOriginalMachineId());
            }
            if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat))
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_TEST_RUN"));
            if (userAccountValidity != null)
                return userAccountValidity;

            // The four clone flags are required. Linked tickets cannot be cloned without the test
            // cases, since the tickets hang off the run items.
            if (testRunCloneData.getCloneJenkinsConnection() == null || testRunCloneData.getCloneLinkedTickets() == null ||
                    testRunCloneData.getCloneTestCases() == null || testRunCloneData.getCloneAssignees() == null ||
                    (!testRunCloneData.getCloneTestCases() && testRunCloneData.getCloneLinkedTickets())) {
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
            LOGGER.debug(testRunCloneData.getCloneJenkinsConnection());


            // The status record starts as IN_PROGRESS with a count of 0, and is saved before the
            // clone so its id can go in the response.
            TopicCloneStatus cloneTopicStatus = this.topicService.saveTopicCloneStatus(
                    new TopicCloneStatus(TopicCloneStatuses.IN_PROGRESS, 0)
            );

            HashMap<String, Object> returnedData = new HashMap<>();
            returnedData.put("testRunCloneStatusId", cloneTopicStatus.getId().toString());
            returnedData.put("testRunCloneStatus", cloneTopicStatus.getStatus().name());


            // The plain TEST_RUN name is passed here, not the possibly encoded trCat used for
            // validation above. A missing attachments flag is treated as false.
            this.topicService.cloneTestRun(testRun, testRunCloneData.getCloneTestCases(),
                    testRunCloneData.getCloneLinkedTickets(),
                    testRunCloneData.getCloneJenkinsConnection(),
                    testRunCloneData.getCloneAssignees(),
                    TopicCategories.TEST_RUN.name(), connectedUser, (testRunCloneData.getCloneAttachments() != null) ? testRunCloneData.getCloneAttachments() : false, cloneTopicStatus);

            return new ResponseEntity(returnedData, HttpStatus.CREATED);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Reads a clone status record created by the clone endpoint and returns its id and current
     * status.
     */
    @ApiOperation("Get clone test run status")
    @GetMapping("/clone/status/{statusId}")
    public ResponseEntity getCloneStatusById(@PathVariable String statusId) {
        try {
            TopicCloneStatus cloneTopicStatus = this.topicService.getTopicCloneStatus(UUID.fromString(statusId));
            if (cloneTopicStatus == null)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.NO_CLONE_STATUS.name()),
                        HttpStatus.NOT_FOUND);
            HashMap<String, Object> returnedData = new HashMap<>();
            returnedData.put("testRunCloneStatusId", cloneTopicStatus.getId().toString());
            returnedData.put("testRunCloneStatus", cloneTopicStatus.getStatus().name());
            return new ResponseEntity(returnedData, HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Closes the gap in the ordering before deleting the row, because the renumbering query is
     * based on this item's position. A history entry on the run then records the removed test case
     * by its key.
     */
    private void deleteTestRunTestCase(User connectedUser, TestRunTestCase testRunTestCase) {
        this.reorderTestCasesAfterDelete(testRunTestCase);
        this.testRunTestCaseService.delete(testRunTestCase);

        List<TopicFieldHistoryTestRunTestCaseUpdateValue> testRunTestCaseValues = new ArrayList<>();

        testRunTestCaseValues.add(new TopicFieldHistoryTestRunTestCaseUpdateValue(testRunTestCase.getTestCase().getKey()));

        this.topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, TopicFieldHistoryActions.TEST_RUN_TEST_CASE_DELETE.name(), testRunTestCase.getTestRun(), testRunTestCaseValues));

    }

    /**
     * Creates a run item only when the test case is not linked yet, which keeps adding idempotent
     * per run and test case pair.
     */
    private void addTestCaseToTestRun(Topic testRun, Topic testCase, List<User> assignedUsers, User connectedUser) {
        TestRunTestCase existingTestRunTestCase =
                this.testRunTestCaseService.getByTestRunAndTestCase(testRun, testCase);
        if (existingTestRunTestCase == null) {
            this.saveNewTestRunTestCase(connectedUser, testRun, testCase, assignedUsers);
        }
    }

    /**
     * Changes only the fields present in the patch. If both are present, the history action ends
     * up as the actual-result action, because it is assigned last. If neither is present, the step
     * is saved unchanged and the history entry gets an empty action.
     */
    private void patchTestRunTestCaseStep(TestRunTestCaseStep testRunTestCaseStep, TestRunTestCaseStepPatchData testRunTestCaseStepPatchData,
                                          User connectedUser) {
        List<TopicFieldHistoryTestRunTestCaseUpdateValue> testRunTestCaseValues = new ArrayList<>();
        TopicFieldHistoryTestRunTestCaseUpdateValue hitoryTc = new TopicFieldHistoryTestRunTestCaseUpdateValue(testRunTestCaseStep.getTestRunTestCase().getTestCase().getKey());
        // The step number written to history is the test case step's order as text, for example
        // order 3 becomes "3".
        hitoryTc.setStepNumber(testRunTestCaseStep.getTestCaseStep().getOrder() + "");

        String histoAction = "";

        if (!QacoverageUtils.isNullOrEmpty(testRunTestCaseStepPatchData.getOverallStatusId())) {
            // The status id was already checked for existence and active state by the calling
            // endpoint, so the lookup here is assumed to return a status.
            TestResultStatus testResultStatus = this.testResultStatusService.get(UUID.fromString(testRunTestCaseStepPatchData.getOverallStatusId()));
            testRunTestCaseStep.setStepStatus(testResultStatus);
            hitoryTc.setTestResultStatusId(testResultStatus.getId());
            histoAction = TopicFieldHistoryActions.TEST_RUN_TEST_CASE_STEP_STATUS.name();
        }

        if (testRunTestCaseStepPatchData.getActualResult() != null) {
            testRunTestCaseStep.setActualResult(testRunTestCaseStepPatchData.getActualResult());
            hitoryTc.setActualResult(testRunTestCaseStepPatchData.getActualResult());
            histoAction = TopicFieldHistoryActions.TEST_RUN_TEST_CASE_STEP_ACTUAL_RESULT.name();
        }

        this.testRunTestCaseService.saveStep(testRunTestCaseStep);

        testRunTestCaseValues.add(hitoryTc);

        this.topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, histoAction, testRunTestCaseStep.getTestRunTestCase().getTestRun(), testRunTestCaseValues));

    }

    /**
     * Shared by all item patch endpoints. Each non-null field is applied. The history action
     * reflects the last field applied, in the order status, time, actual result. The connected
     * user is always recorded as the executor, even when only the time or result changed.
     */
    private void patchTestRunTestCase(TestRunTestCase testRunTestCase, TestRunTestCasePatchData testRunTestCasePatchData, User connectedUser) {
        List<TopicFieldHistoryTestRunTestCaseUpdateValue> testRunTestCaseValues = new ArrayList<>();
        TopicFieldHistoryTestRunTestCaseUpdateValue hitoryTc = new TopicFieldHistoryTestRunTestCaseUpdateValue(testRunTestCase.getTestCase().getKey());
        String histoAction = "";
        if (!QacoverageUtils.isNullOrEmpty(testRunTestCasePatchData.getOverallStatusId())) {
            TestResultStatus testResultStatus = this.testResultStatusService.get(UUID.fromString(testRunTestCasePatchData.getOverallStatusId()));
            testRunTestCase.setOverallStatus(testResultStatus);
            // A manual status change clears the Jenkins flag, so list rows show the connected user
            // as executor instead of the run's Jenkins connection.
            testRunTestCase.setExecutedByJenkins(false);
            hitoryTc.setTestResultStatusId(testResultStatus.getId());
            histoAction = TopicFieldHistoryActions.TEST_RUN_TEST_CASE_STATUS.name();
        }
        if (testRunTestCasePatchData.getExecutionTime() != null) {
            testRunTestCase.setExecutionTime(testRunTestCasePatchData.getExecutionTime());
            hitoryTc.setExecutionTime(testRunTestCasePatchData.getExecutionTime());
            histoAction = TopicFieldHistoryActions.TEST_RUN_TEST_CASE_TIME.name();
        }
        if (testRunTestCasePatchData.getOverallActualResult() != null) {
            testRunTestCase.setOverallActualResult(testRunTestCasePatchData.getOverallActualResult());
            hitoryTc.setActualResult(testRunTestCasePatchData.getOverallActualResult());
            histoAction = TopicFieldHistoryActions.TEST_RUN_TEST_CASE_ACTUAL_RESULT.name();
        }
        testRunTestCase.setExecutedBy(connectedUser);

        this.testRunTestCaseService.save(testRunTestCase);

        testRunTestCaseValues.add(hitoryTc);

        this.topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, histoAction, testRunTestCase.getTestRun(), testRunTestCaseValues));
    }

    /**
     * Builds a run item from the test case's script. Each script step gets its own run step,
     * starting with the account's default "NOT RUN" status and an empty actual result. With no
     * script, the item has no steps.
     */
    private TestRunTestCase saveNewTestRunTestCase(User connectedUser, Topic testRun, Topic testCase, List<User> assignedUsers) {
        TopicTestScript testScript = this.testScriptService.getTestScriptByTopic(testCase);

        List<TestRunTestCaseStep> testCaseSteps = new ArrayList<>();
        if (testScript != null) {

            testScript.getTopicTestScriptSteps()
                    .stream()
                    .forEach(step -> testCaseSteps.add(new TestRunTestCaseStep(
                            this.testResultStatusService.getDefaultByTitleAndAccount("NOT RUN", "EN", testRun.getAccount()),
                            step, ""
                    )));
        }

        // The new item is appended after the current last position. If the last order is 4, it
        // gets order 5.
        TestRunTestCase trTc = new TestRunTestCase(testRun,
                testCase,
                this.testResultStatusService.getDefaultByTitleAndAccount("NOT RUN", "EN", testRun.getAccount()),
                0,
                this.testRunTestCaseService.getLastOrderByTestRun(testRun) + 1, null, testCaseSteps, false, "");

        // Each assignee overwrites the previous one, so only the last user in the list is kept as
        // the item's assignee.
        for (User assignee : assignedUsers) {
            trTc.setAssignee(assignee);
        }

        List<TopicFieldHistoryTestRunTestCaseUpdateValue> testRunTestCaseValues = new ArrayList<>();
        testRunTestCaseValues.add(new TopicFieldHistoryTestRunTestCaseUpdateValue(testCase.getKey()));
        // The add history entry is written before the item itself is saved.
        this.topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, TopicFieldHistoryActions.TEST_RUN_TEST_CASE_ADD.name(), testRun, testRunTestCaseValues));
        return this.testRunTestCaseService.save(trTc);
    }

    /**
     * Pulls every following item up one slot. With items at 1 to 5 and the item at 2 deleted, the
     * items at 3, 4 and 5 become 2, 3 and 4, so the orders stay without gaps.
     */
    private void reorderTestCasesAfterDelete(TestRunTestCase testRunTestCase) {
        List<TestRunTestCase> nextTestCases = this.testRunTestCaseService.getTestRunTestCasesAfterSelected(testRunTestCase);
        for (TestRunTestCase nextTestCase : nextTestCases) {
            int oldOrder = nextTestCase.getOrder();
            nextTestCase.setOrder(oldOrder - 1);
            this.testRunTestCaseService.save(nextTestCase);
        }
    }

    /**
     * Used when the moved item sits after its target. The moved item takes the slot right after
     * the target, and the items in between shift down one place. Example: moving the item at 5
     * after the item at 2 puts it at 3; if the service returns the items at 3 and 4, they become 4
     * and 5.
     */
    private void reorderTestCasesUpMove(TestRunTestCase testRunTestCase, TestRunTestCase afterTestRunTestCase) {
        List<TestRunTestCase> testRunTestCasesToMove = this.testRunTestCaseService.getTestRunTestCasesBetweenSelected(testRunTestCase, afterTestRunTestCase);
        testRunTestCase.setOrder(afterTestRunTestCase.getOrder() + 1);
        this.testRunTestCaseService.save(testRunTestCase);
        for (TestRunTestCase testRunTestCaseToMove : testRunTestCasesToMove) {
            int oldOrder = testRunTestCaseToMove.getOrder();
            testRunTestCaseToMove.setOrder(oldOrder + 1);
            this.testRunTestCaseService.save(testRunTestCaseToMove);
        }
    }

    /**
     * Fetches the user's test-case list view columns once and shares them across all rows. The
     * topicFields list starts empty and is passed to every row build.
     */
    private List<TopicData> buildTopicsDataList(List<Topic> topics, User connectedUser, Topic testRun) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        List<TopicData> topicDataList = new ArrayList<>();
        List<TopicField> topicFields = new ArrayList<>();

        List<TopicListViewColumn> listColumns =
                this.topicListViewService.getTopicsListViewColumns(connectedUser, TopicCategories.TEST_CASE.name(), testRun.getProject(), this.licenseConfig.getLicenseType(), this.licenseConfig.getOriginalMachineId());

        for (Topic topic : topics) {
            topicDataList.add(this.buildTopicDataListItem(topic, connectedUser, testRun, topicFields, listColumns));
        }
        return topicDataList;
    }


    /**
     * Builds a folder listing row for a test case. Field values come from TopicController
     * according to the list view columns, and isAssociatedToTestRun is looked up for this specific
     * run.
     */
    public TopicData buildTopicDataListItem(Topic topic, User connectedUser, Topic testRun, List<TopicField> topicFields,
                                            List<TopicListViewColumn> listColumns) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException {
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url",
                this.defaultAccountName).getValue();
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path",
                this.defaultAccountName).getValue();
        String workingDir = host + "/" + baseFolder + "/universal-avatars/TOPIC_TYPE/";

        List<TopicItemFieldValueData> topicItemFieldValueDataList = this.topicController.buildFieldValueData(topic,
                connectedUser, true, topicFields, listColumns, false);
        String createdByAvatarPath = this.getUserAvatarPath(topic.getUser());
        boolean isAssociatedToTestRun = this.testRunTestCaseService.getByTestRunAndTestCase(testRun, topic) != null;
        // A topic with no private users is public and never private for anyone. Otherwise
        // isPrivateFor decides for the connected user.
        boolean isPrivateForConnectedUser = (topic.getTopicPrivateUsers().isEmpty()) ? false : topic.isPrivateFor(connectedUser);
        boolean isPublic = topic.getTopicPrivateUsers().isEmpty();

        return new TopicData(topic.getId().toString(), topic.getVersion(), topic.getKey(),
                topic.getTopicType().getId().toString(),
                topic.getTopicType().getName(), (topic.getTopicType().getAvatar() != null) ?
                workingDir + topic.getTopicType().getAvatar().getFileName() : "",
                topic.getUser().getFullName(), createdByAvatarPath, topic.getOrder(), topicItemFieldValueDataList, isAssociatedToTestRun,
                topic.getFolderPath(), isPrivateForConnectedUser, isPublic);
    }

    /**
     * Used when the moved item sits before its target. The moved item takes the target's slot, and
     * the items in between shift up one place. Example: moving the item at 2 after the item at 4
     * gives it 4; if the service returns the items at 3 and 4, they become 2 and 3.
     */
    private void reorderTestCasesDownMove(TestRunTestCase testRunTestCase, TestRunTestCase afterTestRunTestCase) {
        List<TestRunTestCase> testRunTestCasesToMove = this.testRunTestCaseService.getTestRunTestCasesBetweenSelected(testRunTestCase, afterTestRunTestCase);
        testRunTestCase.setOrder(afterTestRunTestCase.getOrder());
        this.testRunTestCaseService.save(testRunTestCase);

        for (TestRunTestCase testRunTestCaseToMove : testRunTestCasesToMove) {
            int oldOrder = testRunTestCaseToMove.getOrder();
            testRunTestCaseToMove.setOrder(oldOrder - 1);
            this.testRunTestCaseService.save(testRunTestCaseToMove);
        }
    }

    /**
     * Shifts every item before the moved one down one slot, then puts the moved one at 1. Example:
     * moving the item at 3 makes the items at 1 and 2 become 2 and 3.
     */
    private void reorderTestCasesAfterMoveToFirst(TestRunTestCase testRunTestCase) {
        List<TestRunTestCase> nextTestCases = this.testRunTestCaseService.getTestRunTestCasesBeforeSelected(testRunTestCase);
        for (TestRunTestCase nextTestCase : nextTestCases) {
            int oldOrder = nextTestCase.getOrder();
            nextTestCase.setOrder(oldOrder + 1);
            this.testRunTestCaseService.save(nextTestCase);
        }

        testRunTestCase.setOrder(1);
        this.testRunTestCaseService.save(testRunTestCase);
    }

    /**
     * Public so other code can build the same list rows. Each row costs several lookups: script,
     * linked tickets, Jira issues, Azure work items and avatar parameters.
     */
    public List<TestRunTestCaseDataListItem> buildTestRunTestCasesListData(List<TestRunTestCase> testRunTestCases, User connectedUser) {
        List<TestRunTestCaseDataListItem> itemsList = new ArrayList<>();

        for (TestRunTestCase testRunTestCase : testRunTestCases) {
            itemsList.add(this.buildTestRunTestCaseListItem(testRunTestCase, connectedUser));
        }
        return itemsList;
    }

    /**
     * Builds the detail view of a run item. The step list is sorted in place on the entity's own
     * collection, by the test case step order.
     */
    private TestRunTestCaseData buildTestRunTestCaseItem(TestRunTestCase testRunTestCase, User connectedUser) {
        List<TestRunTestCaseStepData> steps = new ArrayList<>();
        TopicTestScript script = this.testScriptService.getTestScriptByTopic(testRunTestCase.getTestCase());
        //sort steps
        List<TestRunTestCaseStep> tcSteps = testRunTestCase.getTestRunTestCaseSteps();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Step update times are formatted in the connected user's account time zone.
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        Comparator<TestRunTestCaseStep> comp = new Comparator<TestRunTestCaseStep>() {

            @Override
            public int compare(TestRunTestCaseStep o1, TestRunTestCaseStep o2) {
                // Plain subtraction works as a comparator here because step orders are small
                // positive integers.
                return o1.getTestCaseStep().getOrder() - o2.getTestCaseStep().getOrder();
            }

        };
        tcSteps.sort(comp);

        tcSteps.stream().forEach(step -> steps.add(new TestRunTestCaseStepData(
                step.getId().toString(),
                step.getStepStatus().getId().toString(),
                step.getActualResult(),
                step.getTestCaseStep().getId().toString(),
                step.getTestRunTestCaseStepTickets().size(),
                step.getUpdatedAt() != null ? dateFormatter.format(step.getUpdatedAt()) : null
        )));
        // An item whose test case has no script is reported as STEP_BY_STEP.
        String scriptType = TopicTestScripts.STEP_BY_STEP.name();
        if (script != null) {
            scriptType = script.getScriptType();
        }
        return new TestRunTestCaseData(
                testRunTestCase.getId().toString(),
                testRunTestCase.getOrder(),
                testRunTestCase.getOverallStatus().getId().toString(),
                testRunTestCase.getOverallActualResult(),
                testRunTestCase.getExecutionTime(),
                scriptType,
                steps);

    }

    /**
     * Builds one list row. The executor shown is the run's Jenkins connection when the item was
     * last executed by Jenkins and the run still has a connection. Otherwise it is the recorded
     * user, or empty strings if nobody has executed the item.
     */
    private TestRunTestCaseDataListItem buildTestRunTestCaseListItem(TestRunTestCase testRunTestCase, User connectedUser) {

        TopicData topic = this.buildTopicDataItem(testRunTestCase.getTestCase(), connectedUser);

        String executedByAvatarPath = "";
        String executedBy = "";
        if (testRunTestCase.isExecutedByJenkins() && testRunTestCase.getTestRun().getTestRunJenkinsConnection() != null) {
            JenkinsConnection jenkinsConnection = testRunTestCase.getTestRun().getTestRunJenkinsConnection().getJenkinsConnection();
            executedByAvatarPath = this.getJenkinsUserAvatarPath(jenkinsConnection);
            executedBy = jenkinsConnection.getDisplayedUsername();
        } else if (testRunTestCase.getExecutedBy() != null) {
            executedByAvatarPath = this.getUserAvatarPath(testRunTestCase.getExecutedBy());
            executedBy = testRunTestCase.getExecutedBy().getFullName();
        }

        User assignee = testRunTestCase.getAssignee();
        String assigneeAvatarPath = "";
        if (assignee != null) {
            assigneeAvatarPath = this.getUserAvatarPath(assignee);
        }
        // The step count is text: "NaN" unless the script is step-by-step and the item has steps.
        // Example: 4 steps gives "4".
        String stepsNb = "NaN";
        TopicTestScript script = this.testScriptService.getTestScriptByTopic(testRunTestCase.getTestCase());
        if (script != null && script.getScriptType().equals(TopicTestScripts.STEP_BY_STEP.name())
                && testRunTestCase.getTestRunTestCaseSteps().size() > 0) {
            stepsNb = testRunTestCase.getTestRunTestCaseSteps().size() + "";
        }

        // Linked ticket titles are resolved in the connected account's language, and each ticket
        // carries the same private and public flags used for topics.
        List<TestRunTestCaseLinkedTicketData> linkedTicketsData = new ArrayList<>();
        List<TestRunTestCaseStepTicket> linkedTickets = this.testRunTestCaseService.getLinkedTicketsByTestRunTestCase(testRunTestCase);
        for (TestRunTestCaseStepTicket testRunTestCaseStepTicket : linkedTickets) {
            Topic linkedTopic = testRunTestCaseStepTicket.getTopicTicket();
            boolean isPrivateForConnectedUser = (linkedTopic.getTopicPrivateUsers().isEmpty()) ? false : linkedTopic.isPrivateFor(connectedUser);
            boolean isPublic = linkedTopic.getTopicPrivateUsers().isEmpty();
            linkedTicketsData.add(new TestRunTestCaseLinkedTicketData(linkedTopic.getId().toString(), linkedTopic.getKey(),
                    this.topicService.getTitle(linkedTopic), linkedTopic.getTopicType().getName(),
                    testRunTestCaseStepTicket.getTopicLinkType().getColor(),
                    testRunTestCaseStepTicket.getTopicLinkType().getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle(), isPrivateForConnectedUser, isPublic));
        }

        List<LinkedJiraIssueData> linkedJiraIssues = new ArrayList<>();
        List<TestRunTestCaseStepJiraIssue> issues = this.testRunTestCaseService.getAllLinkedJiraIssuesByTestRunTestCase(testRunTestCase);
        for (TestRunTestCaseStepJiraIssue testRunTestCaseStepJira : issues) {
            linkedJiraIssues.add(new LinkedJiraIssueData(testRunTestCaseStepJira.getId().toString(), testRunTestCaseStepJira.getIssueId(), testRunTestCaseStepJira.getTopicLinkType()));
        }

        List<LinkedAzureDevopsWorkItemData> linkedAzureItems = new ArrayList<>();

        List<TestRunTestCaseStepAzureDevopsWorkItem> azureItems = this.testRunTestCaseService.getAllLinkedAzureDevopsWorkItemsByTestRunTestCase(testRunTestCase);
        for (TestRunTestCaseStepAzureDevopsWorkItem el :
                azureItems) {
            // Work item ids are narrowed to int for the DTO.
            linkedAzureItems.add(new LinkedAzureDevopsWorkItemData(el.getId().toString(), el.getTopicLinkType(), el.getWorkItemId().intValue()));
        }
        TestRunTestCaseDataListItem returnedData = new TestRunTestCaseDataListItem(testRunTestCase.getId().toString(), topic, testRunTestCase.getOrder(),
                testRunTestCase.getOverallStatus().getId().toString(), testRunTestCase.getExecutionTime(), executedBy, executedByAvatarPath, (assignee != null) ? assignee.getFullName() : null, assigneeAvatarPath, stepsNb, testRunTestCase.getOverallActualResult(), linkedTicketsData,
                linkedAzureItems, linkedJiraIssues);

        // The script type is set only when a script exists, so rows without one leave it at
        // whatever the DTO defaults to.
        if (script != null) {
            returnedData.setScriptType(script.getScriptType());
        }


        return returnedData;

    }

    public String getJenkinsUserAvatarPath(JenkinsConnection jenkinsConnection) {

        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url",
                this.defaultAccountName).getValue();
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path",
                this.defaultAccountName).getValue();
        String workingDirUser = host + "/" + baseFolder + "/universal-avatars/INTEGRATION/";

        return (jenkinsConnection.getAvatar() != null) ?
                workingDirUser + jenkinsConnection.getAvatar().getFileName() : "";
    }

    public String getUserAvatarPath(User executedBy) {

        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url",
                this.defaultAccountName).getValue();
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path",
                this.defaultAccountName).getValue();
        String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";

        return (executedBy.getAvatar() != null) ?
                workingDirUser + executedBy.getAvatar().getFileName() : host + "/" + baseFolder
                + "/attachments/" + executedBy.getAccount().getId().toString() + "/user/"
                + executedBy.getId().toString() + "/" + executedBy.getPhoto().getId() + executedBy.getPhoto().getExtension();
    }

    /**
     * Row topic for a run item. Only the mandatory field values are included.
     * isAssociatedToTestRun is always true, because this is only called for test cases already in
     * a run.
     */
    public TopicData buildTopicDataItem(Topic topic, User connectedUser) {
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url",
                this.defaultAccountName).getValue();
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path",
                this.defaultAccountName).getValue();
        String workingDir = host + "/" + baseFolder + "/universal-avatars/TOPIC_TYPE/";

        List<TopicItemFieldValueData> topicItemFieldValueDataList = this.getMandatoryFieldsValues(topic,
                connectedUser);
        String createdByAvatarPath = this.getUserAvatarPath(topic.getUser());
        boolean isAssociatedToTestRun = true;
        boolean isPrivateForConnectedUser = (topic.getTopicPrivateUsers().isEmpty()) ? false : topic.isPrivateFor(connectedUser);
        boolean isPublic = topic.getTopicPrivateUsers().isEmpty();

        return new TopicData(topic.getId().toString(), topic.getVersion(), topic.getKey(),
                topic.getTopicType().getId().toString(),
                topic.getTopicType().getName(), (topic.getTopicType().getAvatar() != null) ?
                workingDir + topic.getTopicType().getAvatar().getFileName() : "",
                topic.getUser().getFullName(), createdByAvatarPath, topic.getOrder(),
                topicItemFieldValueDataList, isAssociatedToTestRun, topic.getFolderPath(), isPrivateForConnectedUser, isPublic);
    }

    /**
     * Finds the first screen in the project's menu schema that belongs to this topic's type. It
     * then keeps only that screen's visible fields whose field type is mandatory for the type's
     * category. With no matching screen, the result is an empty list.
     */
    private List<TopicItemFieldValueData> getMandatoryFieldsValues(Topic topic, User connectedUser) {
        TopicScreen topicTypeScreenSelected = topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategoryScreens().stream()
                .filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
                .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
                .map(TopicTypeScreen::getTopicScreen)
                .findFirst().orElse(null);

        List<TopicField> topicFields = new ArrayList<>();

        if (topicTypeScreenSelected != null) {
            List<UUID> mandatoryFieldTypes = this.topicTypeService.getMandatoryTopicFieldTypesByCategory(topic.getTopicType().getTopicTypeCategory())
                    .stream()
                    .map(AbstractEntity::getId)
                    .collect(Collectors.toList());

            topicFields = topicTypeScreenSelected.getVisibleTopicFields().stream()
                    .filter(field -> QacoverageUtils.checkItemInList(field.getFieldType().getId(), mandatoryFieldTypes)).collect(Collectors.toList());
        }

        List<TopicItemFieldValueData> topicItemFieldValueDataList = new ArrayList<>();
        for (TopicField topicField : topicFields) {
            topicItemFieldValueDataList.add(this.buildFieldValueItemData(topicField, connectedUser, topic));
        }
        return topicItemFieldValueDataList;
    }

    /**
     * Resolves the field title in the connected user's language, falling back to the field's first
     * title. The value is shaped by field type: a status list gives its first value, another list
     * type gives its list value ids, and anything else gives raw values.
     */
    private TopicItemFieldValueData buildFieldValueItemData(TopicField mandatoryField, User connectedUser, Topic topic) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        String fieldTypeName = mandatoryField.getFieldType().getName();
        String fieldTitle = (this.topicFieldService.getTitleByFieldIdAndLanguage(mandatoryField.getId(), connectedUser.getLanguage()) != null)
                ?
                this.topicFieldService.getTitleByFieldIdAndLanguage(mandatoryField.getId(), connectedUser.getLanguage()).getTitle() :
                this.topicFieldService.getTitlesByFieldId(mandatoryField.getId()).get(0).getTitle();

        if (mandatoryField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
            List<TopicFieldValue> values = this.topicService.getFieldValues(topic, mandatoryField);
            // A status-list field with no value returns an empty TopicItemFieldValueData instead
            // of one with the field's id and title.
            if (values.isEmpty())
                return new TopicItemFieldValueData();

            return new TopicItemFieldValueData(mandatoryField.getId().toString(),
                    fieldTypeName, fieldTitle, null, new TopicFieldStatusValueData(
                    values.get(0).getTopicFieldStatusListValue().getId().toString(),
                    this.buildTopicFieldStatusData(values.get(0).getTopicFieldStatusListValue().getTopicFieldStatus(), connectedUser),
                    values.get(0).getTopicFieldStatusListValue().getOrder()));
        } else if (mandatoryField.getFieldType().isList()) {
            List<TopicFieldValue> values = this.topicService.getFieldValues(topic, mandatoryField);
            return new TopicItemFieldValueData(mandatoryField.getId().toString(),
                    fieldTypeName, fieldTitle, values.stream()
                    .map(i -> i.getTopicFieldListValue().getId().toString())
                    .collect(Collectors.toList()));
        } else {

            List<TopicFieldValue> values = this.topicService.getFieldValues(topic, mandatoryField);
            return new TopicItemFieldValueData(mandatoryField.getId().toString(),
                    fieldTypeName, fieldTitle, values.stream()
                    .map(TopicFieldValue::getFieldValue)
                    .collect(Collectors.toList()));

        }
    }

    /**
     * Builds a status DTO with its titles sorted alphabetically. Exactly one of avatarKey and
     * mediaId is set: avatarKey when a universal avatar is used, mediaId when an uploaded icon is
     * used.
     */
    private TopicFieldStatusData buildTopicFieldStatusData(TopicFieldStatus topicFieldStatus, User connectedUser) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        List<TopicFieldStatusTitleData> titles = new ArrayList<>();
        Comparator<TopicFieldStatusTitle> ascendingComparator = Comparator.comparing(TopicFieldStatusTitle::getTitle);
        List<TopicFieldStatusTitle> topicFieldStatusTitles =
                this.topicFieldStatusService.getTitlesByFieldStatusId(topicFieldStatus.getId())
                        .stream()
                        .sorted(ascendingComparator)
                        .collect(Collectors.toList());

        Avatar avatar = topicFieldStatus.getAvatar();
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path",
                this.defaultAccountName).getValue();
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url",
                this.defaultAccountName).getValue();

        // The icon path comes from the avatar when one exists. Otherwise it comes from the
        // uploaded icon under attachments/<accountId>/status-field/<statusId>/, so such a status
        // must have an icon.
        String iconPath = (avatar != null) ?
                baseFolder + "/universal-avatars/STATUS_FIELD/" + topicFieldStatus.getAvatar().getFileName() :
                host + "/" + baseFolder + "/attachments/" + topicFieldStatus.getAccount().getId().toString() +
                        "/status-field/" + topicFieldStatus.getId().toString() + "/" + topicFieldStatus.getIcon().getId() + topicFieldStatus.getIcon().getExtension();

        String mediaId = null;
        String avatarKey = null;
        if (avatar != null) {
            avatarKey = topicFieldStatus.getAvatar().getKey();

        } else {
            mediaId = topicFieldStatus.getIcon().getId().toString();
        }

        topicFieldStatusTitles
                .stream()
                .forEach(e -> titles.add(new TopicFieldStatusTitleData(
                        e.getTitle(), e.getLanguage().getCode(), e.getDescription())));

        return new TopicFieldStatusData(topicFieldStatus.getId().toString(), titles,
                topicFieldStatus.getAccount().getName(),
                dateFormatter.format(topicFieldStatus.getCreatedAt()), iconPath, avatarKey, mediaId, topicFieldStatus.getColor());
    }

    /**
     * Saves the new assignee and records the user as recently selected for the test case's project
     * by the connected user.
     */
    private void assignUserToTestRunTestCase(TestRunTestCase testRunTestCase, User user, User connectedUser) {
        testRunTestCase.setAssignee(user);
        this.testRunTestCaseService.save(testRunTestCase);
        this.projectService.saveRecentSelectedProjectUser(testRunTestCase.getTestCase().getProject(), connectedUser, user);
    }

    /**
     * Clears the assignee. Unlike assigning, it records nothing in the recent-selection list.
     */
    private void unassignUserFromTestRunTestCase(TestRunTestCase testRunTestCase) {
        testRunTestCase.setAssignee(null);
        this.testRunTestCaseService.save(testRunTestCase);
    }
}
