/*
 * Exposes HTTP endpoints under /test-run/mail that let a user see which report graphs apply to a
 * set of test runs, fetch the data for each graph, and then email a report with the rendered graph
 * images attached. Each endpoint takes comma-separated test run ids, loads every run, and rejects
 * any run that is missing or not in the test run category. It then checks the connected user's
 * SHARE_TEST_RUN_REPORT permission on each run's project. Graph data is counted from local
 * tickets, from Jira issues fetched one by one, from Azure DevOps work items fetched per run, and
 * from Jenkins builds. The mail endpoint validates the payload and the PNG uploads, maps each file
 * to a graph name and hands everything to the mailing service.
 */
package com.ralvetro.qacoverage.rest.test.run;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepAzureDevopsWorkItem;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.gadget.dto.GadgetData;
import com.ralvetro.qacoverage.rest.integration.azure.AzureControllerResponseMessages;
import com.ralvetro.qacoverage.rest.media.dto.MediaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunMailData;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.integration.azure.api.AzureDevopsApiException;
import com.ralvetro.qacoverage.service.integration.azure.api.AzureDevopsApiService;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsStateNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemFields;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemNativeDTO;
import com.ralvetro.qacoverage.service.jira.JiraAPIService;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraStatus;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.test.run.TestRunJenkinsService;
import com.ralvetro.qacoverage.service.test.run.TestRunMailGraphNames;
import com.ralvetro.qacoverage.service.test.run.TestRunMailSupportedFields;
import com.ralvetro.qacoverage.service.test.run.TestRunMailingService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.user.UserService;

import feign.FeignException;

import freemarker.template.TemplateException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The handlers share no mutable state. Every field is an injected service, and each request
 * resolves its own connected user and its own list of test runs.
 */
@RestController
@RequestMapping("/test-run/mail")
@CrossOrigin("*")
@Api(value = "/test-run/mail")
public class TestRunMailController {
    @Autowired
    private UserService userService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private TopicService topicService;
    @Autowired
    private TestRunTestCaseService testRunTestCaseService;
    @Autowired
    private TestRunMailingService testRunMailingService;
    @Autowired
    private TestRunJenkinsService testRunJenkinsService;
    @Autowired
    private JiraAPIService jiraAPIService;
    @Autowired
    private AzureDevopsApiService azureApiService;
    /**
     * Supplies the license type and the original machine id, which decide the string that a test
     * run's category name must match in every endpoint.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    /**
     * The steps run in this order: each id is resolved and category-checked, then the payload and
     * files are validated, then authorization is checked, then the mail is sent. The first failing
     * step returns its response, and later steps never run. Recipients are checked only against
     * the project of the first test run.
     */
    @ApiOperation(value = "Send Mail With Test Run Details  ")
    @PostMapping(value = "", consumes = {"multipart/form-data", "multipart/mixed"})
    public ResponseEntity sendMailWithTestRunDetails(@RequestParam(required = true) String ids,
                                                     @RequestParam("file") MultipartFile[] files, @RequestPart TestRunMailData testRunMailData) throws Exception {
        // The connected user is resolved outside the try block, so a failure here is not turned
        // into one of the responses below.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {

            List<Topic> testRuns = new ArrayList<>();
            // For "a,b," the split yields two ids, because String.split drops trailing empty
            // strings. An empty ids string yields one empty id, and UUID.fromString then throws
            // IllegalArgumentException, which is answered with INVALID_DATA.
            String[] testRunIds = ids.split(",");
            for (String id : testRunIds) {
                Topic testRun = topicService.get(UUID.fromString(id));
                if (testRun == null) {
                    return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                String trCat = TopicCategories.TEST_RUN.name();
                // On an on-premise license, the plain category name is replaced by what sha1Encode
                // returns for it with the original machine id, and the stored category name is
                // compared against that. The comparison ignores case. Checked exceptions from the
                // encoding propagate out of the method.
                if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                    trCat = LicenseValuesCryptor.sha1Encode(trCat, licenseConfig.getOriginalMachineId());
                }
                if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
                    return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);
                }
                testRuns.add(testRun);
            }
            // Only the first run's project is used for the recipient assignment checks in
            // checkSendMailPayload.
            Project project = testRuns.get(0).getProject();
            // Because the payload is checked before authorization, an invalid payload gets its 400
            // response even when the user lacks permission on the runs.
            ResponseEntity requestBodyValidity = checkSendMailPayload(project, testRunMailData, files);
            if (requestBodyValidity != null) {
                return requestBodyValidity;
            }
            ResponseEntity userAccountValidity = checkUserAuthorizationForTestRuns(connectedUser, testRuns);
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // This must run after checkSendMailPayload. sendTestRunDetailsInMail reads getEmail
            // from each user recipient lookup, and only that earlier check confirmed that every
            // user recipient id resolves to a user.
            sendTestRunDetailsInMail(testRuns, testRunMailData, connectedUser, files);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        } catch (IOException | URISyntaxException | TemplateException e) {
            return new ResponseEntity<>(
                    new MessageResponseData(TestRunControllerResponseMessages.ERROR_SENDING_MAIL.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // On success the body is the enum constant itself, not a MessageResponseData as in the
        // error responses.
        return new ResponseEntity<>(TestRunControllerResponseMessages.MAIL_SENT, HttpStatus.OK);

    }

    /**
     * Returns four boolean flags so the caller knows which graphs have data before rendering and
     * uploading them. Only IllegalArgumentException is turned into a response; the declared
     * checked exceptions from the category encoding propagate.
     */
    @ApiOperation(value = "Check TR graphs ")
    @GetMapping(value = "/check")
    public ResponseEntity checkGraphsForTestRun(@RequestParam(required = true) String ids)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            List<Topic> testRuns = new ArrayList<>();
            String[] testRunIds = ids.split(",");
            for (String id : testRunIds) {
                Topic testRun = topicService.get(UUID.fromString(id));
                if (testRun == null) {
                    return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                String trCat = TopicCategories.TEST_RUN.name();
                if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                    trCat = LicenseValuesCryptor.sha1Encode(trCat, licenseConfig.getOriginalMachineId());
                }
                if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
                    return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);
                }
                testRuns.add(testRun);
            }
            ResponseEntity userAccountValidity = checkUserAuthorizationForTestRuns(connectedUser, testRuns);
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // check has linked tickets
            Map<String, Boolean> returnedData = new HashedMap();
            // Each count query receives the ids of all requested runs. A flag is true when the
            // total across all of them is above zero.
            returnedData.put("hasLinkedTickets", testRunTestCaseService.countAllLinkedTicketsByTestRunIds(
                    testRuns.stream().map(TestRun -> TestRun.getId()).collect(Collectors.toList())) > 0);

            // check has linked jira issues
            returnedData.put("hasLinkedJiraIssues", testRunTestCaseService.countAllLinkedJiraIssuesByTestRunIds(
                    testRuns.stream().map(TestRun -> TestRun.getId()).collect(Collectors.toList())) > 0);
            // check has linked Azure Work Items
            returnedData.put("hasLinkedAzureWorkItems", testRunTestCaseService.countAllLinkedAzureWorkItemsByTestRunIds(
                    testRuns.stream().map(TestRun -> TestRun.getId()).collect(Collectors.toList())) > 0);
            // check has Jenkins build
            returnedData.put("hasJenkinsBuild", testRuns.stream()
                    .filter(testRun -> testRun.getTestRunJenkinsConnection() != null).count() > 0
                    && testRuns.stream()
                    .filter(testRun -> testRunJenkinsService.getLastBuild(testRun) != null).count() > 0);
            return new ResponseEntity<>(
                    returnedData,
                    HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

    }


    /**
     * Returns the GadgetData for one graph. The graph name is validated only after the ids and
     * authorization have passed.
     */
    @ApiOperation(value = "Get TR graph data according to given graph name ")
    @GetMapping(value = "/graph-data")
    public ResponseEntity getGraphDataForTestRun(@RequestParam(required = true) String ids, @RequestParam String graphName
    ) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            List<Topic> testRuns = new ArrayList<>();
            String[] testRunIds = ids.split(",");
            for (String id : testRunIds) {
                Topic testRun = topicService.get(UUID.fromString(id));
                if (testRun == null) {
                    return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                }
                String trCat = TopicCategories.TEST_RUN.name();
                if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                    trCat = LicenseValuesCryptor.sha1Encode(trCat, licenseConfig.getOriginalMachineId());
                }
                if (!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
                    return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()), HttpStatus.BAD_REQUEST);
                }
                testRuns.add(testRun);
            }
            ResponseEntity userAccountValidity = checkUserAuthorizationForTestRuns(connectedUser, testRuns);
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // isValidEnum matches the exact constant name and returns false instead of throwing,
            // so any name that passes here is safe to give to valueOf in buildGraphData.
            if (QacoverageUtils.isNullOrEmpty(graphName) || !EnumUtils.isValidEnum(TestRunMailGraphNames.class, graphName)) {
                return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
            return new ResponseEntity<>(buildGraphData(testRuns, graphName, connectedUser),
                    HttpStatus.OK);
        } catch (IndexOutOfBoundsException exception) {
            return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.UNAUTHORIZED.name()),
                    HttpStatus.UNAUTHORIZED);
        } catch (Exception exception) {
            return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * Each case returns values, colors and labels as parallel lists, where index i of each list
     * describes the same slice. testRunExecutionGraph is a constant with no case here, so it falls
     * through to default.
     */
    private GadgetData buildGraphData(List<Topic> testRuns, String graphName, User connectedUser) throws Exception {
        switch (TestRunMailGraphNames.valueOf(graphName)) {
            case testRunAutomationGraph:
                // Counted across all runs together, not per run.
                int totalTcs = 0;
                int totalAutomatedTc = 0;
                for (Topic testRun : testRuns) {
                    totalTcs += testRun.getTestRunTestCases().size();
                    // Only a run whose Jenkins connection has at least one build adds automated
                    // cases. All of its test cases still count toward the total.
                    if (testRun.getTestRunJenkinsConnection() != null && !testRun.getTestRunJenkinsConnection()
                            .getTestRunJenkinsBuilds().isEmpty()) {
                        totalAutomatedTc += testRunTestCaseService.getExecutedByJenkinsTestCases(testRun).size();
                    }
                }
                // Example: two runs with 10 and 5 test cases, where only the second has builds and
                // Jenkins executed 3 of its cases. totalTcs is 15 and totalAutomatedTc is 3, so
                // the values are [12, 3], matched by index to the colors and labels.
                return new GadgetData(graphName,
                        List.of(totalTcs - totalAutomatedTc, totalAutomatedTc),
                        List.of("#ed2694",
                                "#26e0ed"),
                        List.of("notAutomatedTcs",
                                "totalAutomatedTcs"));
            case testRunLinkedTicketsGraph:
                // When no tickets are linked, the graph is returned with empty lists through the
                // three-argument constructor, and no status lookups happen.
                if (testRunTestCaseService.countAllLinkedTicketsByTestRunIds(
                        testRuns.stream().map(TestRun -> TestRun.getId()).collect(Collectors.toList())) == 0) {
                    return new GadgetData(graphName, List.of(), List.of());
                }
                List<String> labels = new ArrayList<>();
                List<String> colors = new ArrayList<>();
                List<Integer> values = new ArrayList<>();
                // Keyed by status id so that tickets in the same status share one slice.
                // MutablePair lets the count be raised in place without putting the entry again.
                Map<UUID, Pair<TopicFieldStatus, Integer>> linkedTicketStatusNb = new HashMap<>();
                for (Topic testRun : testRuns) {
                    List<TestRunTestCaseStepTicket> tickets = testRunTestCaseService.getLinkedTicketsByTestRun(testRun);
                    for (TestRunTestCaseStepTicket
                            testRunTestCaseStepTicket : tickets) {
                        TopicFieldStatus status = topicService
                                .getTopicFieldStatusValue(testRunTestCaseStepTicket.getTopicTicket()).getTopicFieldStatus();
                        // Example: tickets in statuses A, B, A give A mapped to (A, 2) and B
                        // mapped to (B, 1).
                        if (linkedTicketStatusNb.get(status.getId()) != null) {
                            Integer initialValue = linkedTicketStatusNb.get(status.getId()).getValue();
                            linkedTicketStatusNb.get(status.getId()).setValue(initialValue + 1);
                        } else {
                            linkedTicketStatusNb.put(status.getId(), MutablePair.of(status, 1));
                        }
                    }
                }
                // HashMap iteration order is unspecified, so the slice order can differ between
                // calls. All three lists are filled in the same pass, however, so they stay
                // aligned. Each label is the status title in the connected user's language code.
                linkedTicketStatusNb.entrySet().stream().forEach(item -> {
                    labels.add(item.getValue().getKey()
                            .getTopicFieldStatusTitle(connectedUser.getLanguage().getCode()).getTitle());
                    colors.add(item.getValue().getKey().getColor());
                    values.add(item.getValue().getValue());
                });
                return new GadgetData("testRunLinkedTicketsGraph", values, colors, labels);

            case testRunLinkedJiraIssuesGraph:

                if (testRunTestCaseService.countAllLinkedJiraIssuesByTestRunIds(
                        testRuns.stream().map(TestRun -> TestRun.getId()).collect(Collectors.toList())) == 0) {
                    return new GadgetData(graphName, List.of(), List.of());
                }
                // Keyed by Jira status name, so two statuses with the same name merge into one
                // slice. The first status object fetched for a name supplies that slice's color.
                Map<String, Pair<NativeJiraStatus, Integer>> linkedjiraIssuesNb = new HashMap<>();
                List<String> jiraLabels = new ArrayList<>();
                List<String> jiraColors = new ArrayList<>();
                List<Integer> jiraValues = new ArrayList<>();
                for (Topic testRun : testRuns) {
                    List<TestRunTestCaseStepJiraIssue> jiraIssues = testRunTestCaseService
                            .getAllLinkedJiraIssuesByTestRun(testRun);
                    for (TestRunTestCaseStepJiraIssue testRunTestCaseStepJiraIssue : jiraIssues) {
                        try {
                            // One Jira call is made per linked issue, using the Jira connection of
                            // that run's own project.
                            NativeJiraStatus jiraIssueStatus = jiraAPIService
                                    .getJiraApiIssueById(testRunTestCaseStepJiraIssue.getIssueId(),
                                            testRun.getProject().getJiraConnectionProject().getJiraConnection())
                                    .getFields().getStatus();
                            if (linkedjiraIssuesNb.get(jiraIssueStatus.getName()) != null) {
                                int initialValue = linkedjiraIssuesNb.get(jiraIssueStatus.getName()).getValue();
                                linkedjiraIssuesNb.get(jiraIssueStatus.getName()).setValue(initialValue + 1);
                            } else {
                                linkedjiraIssuesNb.put(jiraIssueStatus.getName(), MutablePair.of(jiraIssueStatus, 1));
                            }
                        } catch (Exception e) {
                            // issues that cannot be fetched are left out of the graph
                        }

                    }
                }
                linkedjiraIssuesNb.entrySet().stream().forEach(item -> {
                    jiraLabels.add(item.getKey());
                    // The slice color is the color name of the status category, not of the status
                    // itself.
                    jiraColors.add(item.getValue().getKey().getStatusCategory().getColorName());
                    jiraValues.add(item.getValue().getValue());
                });
                return new GadgetData("testRunLinkedJiraIssuesGraph", jiraValues, jiraColors, jiraLabels);
            case testRunLinkedAzureWorkItemsGraph:
                if (testRunTestCaseService.countAllLinkedAzureWorkItemsByTestRunIds(
                        testRuns.stream().map(TestRun -> TestRun.getId()).collect(Collectors.toList())) == 0) {
                    return new GadgetData(graphName, List.of(), List.of());
                }
                List<String> azureLabels = new ArrayList<>();
                List<String> azureColors = new ArrayList<>();
                List<Integer> azureValues = new ArrayList<>();
                // The Azure connection of the first run's project is used to fetch work items and
                // states for every run in the list.
                AzureDevopsConnection azureConnection = testRuns.get(0).getProject().getAzureConnectionProject()
                        .getAzureConnection();
                List<AzureDevopsWorkItemNativeDTO> azureWorkItemsResponse = new ArrayList<>();
                Map<String, Pair<AzureDevopsWorkItemFields, Integer>> linkedAzureWorkItemsNb = new HashMap<>();
                for (Topic testRun : testRuns) {
                    List<TestRunTestCaseStepAzureDevopsWorkItem> azureWorkItems = testRunTestCaseService
                            .getAllLinkedAzureDevopsWorkItemsByTestRun(testRun);
                    // All linked work item ids of a run are fetched in a single call.
                    List<Integer> azureWorkItemsIds = azureWorkItems.stream().map(el -> el.getWorkItemId())
                            .collect(Collectors.toList());
                    try {
                        List<AzureDevopsWorkItemNativeDTO> res = azureApiService
                                .getWorkItems(azureConnection, azureWorkItemsIds).getValue();
                        azureWorkItemsResponse.addAll(res);
                    } catch (AzureDevopsApiException exception) {
                        if (exception.getStatus() == HttpStatus.UNAUTHORIZED) {
                            azureApiService.refreshToken(azureConnection);
                            azureWorkItemsResponse.addAll(
                                    azureApiService.getWorkItems(azureConnection, azureWorkItemsIds).getValue());
                        }
                    } catch (FeignException exc) {
                        azureApiService.refreshToken(azureConnection);
                        azureWorkItemsResponse
                                .addAll(azureApiService.getWorkItems(azureConnection, azureWorkItemsIds).getValue());
                    }

                }
                // Counts work items per state name. The fields of the first item seen in each
                // state are kept, and their project and work item type are used below to look up
                // the state color.
                for (AzureDevopsWorkItemNativeDTO azureWorkItemDTO : azureWorkItemsResponse) {
                    if (linkedAzureWorkItemsNb.get(azureWorkItemDTO.getFields().getState()) != null) {
                        int initialValue = linkedAzureWorkItemsNb.get(azureWorkItemDTO.getFields().getState())
                                .getValue();
                        linkedAzureWorkItemsNb.get(azureWorkItemDTO.getFields().getState()).setValue(initialValue + 1);
                    } else {
                        linkedAzureWorkItemsNb.put(azureWorkItemDTO.getFields().getState(),
                                MutablePair.of(azureWorkItemDTO.getFields(), 1));
                    }
                }

                // Labels and values are added before the color lookup, so they are in place even
                // when the color ends up empty.
                for (Map.Entry<String, Pair<AzureDevopsWorkItemFields, Integer>> item : linkedAzureWorkItemsNb
                        .entrySet()) {
                    azureLabels.add(item.getKey());
                    azureValues.add(item.getValue().getValue());
                    // The list starts empty so that, after a non-401 AzureDevopsApiException,
                    // getStateColor receives an empty list and the color becomes "".
                    List<AzureDevopsStateNativeDTO> statesList = new ArrayList<>();
                    try {
                        statesList = azureApiService
                                .getAzureStatesByWorkItemType(azureConnection, item.getValue().getLeft().getProject(),
                                        item.getValue().getLeft().getWorkItemType())
                                .getValue();
                    } catch (AzureDevopsApiException exception) {
                        if (exception.getStatus() == HttpStatus.UNAUTHORIZED) {
                            azureApiService.refreshToken(azureConnection);
                            statesList = azureApiService
                                    .getAzureStatesByWorkItemType(azureConnection,
                                            item.getValue().getLeft().getProject(),
                                            item.getValue().getLeft().getWorkItemType())
                                    .getValue();
                        }
                    } catch (FeignException exc) {
                        azureApiService.refreshToken(azureConnection);
                        statesList = azureApiService.getAzureStatesByWorkItemType(azureConnection,
                                item.getValue().getLeft().getProject(),
                                item.getValue().getLeft().getWorkItemType()).getValue();
                    }

                    // Example: if the state "Active" is not among the returned state names, the
                    // color for this slice is "".
                    azureColors.add(getStateColor(statesList, item.getKey()));
                }
                return new GadgetData("testRunLinkedAzureWorkItemsGraph", azureValues, azureColors, azureLabels);

            default:
                // Reached only for a valid constant with no case above, such as
                // testRunExecutionGraph. It returns an empty name and empty lists.
                return new GadgetData("", List.of(), List.of());

        }

    }

    /**
     * Checks each run's project in list order, using the user's assignment in that project and the
     * SHARE_TEST_RUN_REPORT permission. It returns the first non-null response from
     * checkUserAuthorization; null means every run passed.
     */
    private ResponseEntity checkUserAuthorizationForTestRuns(User connectedUser, List<Topic> testRuns) {
        for (Topic testRun : testRuns) {
            Project testRunProject = testRun.getProject();
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                    testRunProject.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(testRunProject.getId(), connectedUser.getId()),
                    Arrays.asList("SHARE_TEST_RUN_REPORT"));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
        }
        return null;
    }

    /**
     * A linear search by exact, case-sensitive name in which the first match wins. It returns ""
     * when nothing matches or the list is empty.
     */
    private String getStateColor(List<AzureDevopsStateNativeDTO> statesList, String key) {
        for (AzureDevopsStateNativeDTO azureDevopsStateNativeDTO : statesList) {
            if (azureDevopsStateNativeDTO.getName().equals(key)) {
                return azureDevopsStateNativeDTO.getColor();
            }
        }
        return "";
    }

    private void sendTestRunDetailsInMail(List<Topic> testRuns, TestRunMailData testRunMailData,
                                          User connectedUser, MultipartFile[] files)
            throws Exception {
        List<String> recipientsMails = new ArrayList<>();
        if (testRunMailData.getUserRecipients() != null) {
            // User recipient emails come first, in request order, followed by the other addresses
            // as given. Duplicates are not removed.
            testRunMailData.getUserRecipients()
                    .forEach(userId -> recipientsMails.add(this.userService.get(UUID.fromString(userId)).getEmail()));

        }
        if (testRunMailData.getOtherRecipients() != null) {
            recipientsMails.addAll(testRunMailData.getOtherRecipients());
        }
        Map<String, MultipartFile> graphsMap = new HashedMap();
        for (MultipartFile file : files) {
            // The base name before the last dot must equal a graph constant:
            // "testRunAutomationGraph.png" maps to testRunAutomationGraph, while "summary.png"
            // makes valueOf throw IllegalArgumentException, which becomes INVALID_DATA. If two
            // files share a base name, the later one replaces the earlier one in the map.
            switch (TestRunMailGraphNames.valueOf(file.getOriginalFilename().substring(0, file.getOriginalFilename().lastIndexOf('.')))) {
                case testRunAutomationGraph:
                    graphsMap.put(TestRunMailGraphNames.testRunAutomationGraph.name(), file);
                    break;
                case testRunLinkedTicketsGraph:
                    graphsMap.put(TestRunMailGraphNames.testRunLinkedTicketsGraph.name(), file);
                    break;
                case testRunLinkedJiraIssuesGraph:
                    graphsMap.put(TestRunMailGraphNames.testRunLinkedJiraIssuesGraph.name(), file);
                    break;
                case testRunLinkedAzureWorkItemsGraph:
                    graphsMap.put(TestRunMailGraphNames.testRunLinkedAzureWorkItemsGraph.name(), file);
                    break;
                case testRunExecutionGraph:
                    graphsMap.put(TestRunMailGraphNames.testRunExecutionGraph.name(), file);
                    break;
            }
        }
        testRunMailingService.sendMailWithTestRunDetails(connectedUser, testRuns, recipientsMails,
                testRunMailData.getSubject(), testRunMailData.getMessage(), testRunMailData.getFooter(),
                testRunMailData.getTestRunTestCaseFields(), testRunMailData.getWithTestExecutionGraph(),
                testRunMailData.getWithTestAutomationGraph(), testRunMailData.getWithLinkedTicketsGraph(),
                testRunMailData.getWithJiraIssuesGraph(),
                testRunMailData.isWithAzureWorkItemsGraph(),
                graphsMap);

    }

    /**
     * Returns the response of the first failing check, or null when the payload is acceptable.
     */
    private ResponseEntity checkSendMailPayload(Project project, TestRunMailData testRunMailData,
                                                MultipartFile[] files) {
        if (QacoverageUtils.isNullOrEmpty(testRunMailData.getSubject())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // Every requested test case field must be a TestRunMailSupportedFields constant. An empty
        // list passes, because allMatch is true on an empty stream.
        if (!testRunMailData.getTestRunTestCaseFields().stream()
                .allMatch(f -> EnumUtils.isValidEnum(TestRunMailSupportedFields.class, f))) {
            return new ResponseEntity<>(
                    new MessageResponseData(TestRunControllerResponseMessages.FIELD_NOT_SUPPORTED.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // When user recipients are given, each must exist and must be either a super administrator
        // or assigned to the project. Other recipients are not required in this branch.
        if (testRunMailData.getUserRecipients() != null && !testRunMailData.getUserRecipients().isEmpty()) {
            for (String toUserId : testRunMailData.getUserRecipients()) {
                User toUser = this.userService.get(UUID.fromString(toUserId));

                if (toUser == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                if (!toUser.isSuperAdministrator() && project.getAssignedUsers().stream().map(ProjectUser::getUser)
                        .noneMatch(user -> user.isEqualTo(toUser))) {
                    return new ResponseEntity<>(
                            new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
                            HttpStatus.BAD_REQUEST);
                }
            }
        } else if (testRunMailData.getOtherRecipients() == null || testRunMailData.getOtherRecipients().isEmpty()) {
            return new ResponseEntity<>(
                    new MessageResponseData(TestRunControllerResponseMessages.ONE_RECIPIENT_REQUIRED_AT_LEAST_.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Any of these four flags requires at least one uploaded file. The Azure work items flag
        // is not among them.
        if ((testRunMailData.getWithLinkedTicketsGraph()
                || testRunMailData.getWithTestAutomationGraph()
                || testRunMailData.getWithJiraIssuesGraph()
                || testRunMailData.getWithTestExecutionGraph()) && (files == null || files.length == 0)) {
            return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.NO_FILE_ATTACHED.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Next come the per-file extension checks and the checks that each flagged graph has its
        // file.
        ResponseEntity checkGraphs = checkRequestGraphs(testRunMailData, files);
        if (checkGraphs != null) {
            return checkGraphs;
        }
        return null;
    }

    /**
     * Every file must end in ".png", and each of the four flagged graphs needs a file whose base
     * name is its constant. Extra files are not rejected here. A null files array skips all of
     * these checks.
     */
    private ResponseEntity checkRequestGraphs(TestRunMailData testRunMailData, MultipartFile[] files) {
        if (files != null) {
            List<String> fileNames = new ArrayList<>();
            for (MultipartFile file : files) {
                // The extension is the text from the last dot onward, and the comparison is
                // case-sensitive, so "graph.PNG" is rejected. For a name with no dot, lastIndexOf
                // returns -1 and substring throws StringIndexOutOfBoundsException.
                if (!file.getOriginalFilename()
                        .substring(file.getOriginalFilename().lastIndexOf('.')).equals(".png")) {
                    return new ResponseEntity<>(
                            new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()),
                            HttpStatus.BAD_REQUEST);
                }
                // Only the text before the last dot is kept, so "a.b.png" is recorded as "a.b".
                fileNames.add(file.getOriginalFilename().substring(0, file.getOriginalFilename().lastIndexOf('.')));
            }
            // Checked in this order: execution, automation, linked tickets, then Jira. The first
            // missing graph is reported, with its constant name appended after a space.
            if (testRunMailData.getWithTestExecutionGraph()
                    && !fileNames.contains(TestRunMailGraphNames.testRunExecutionGraph.name())) {
                return new ResponseEntity<>(new MessageResponseData(
                        TestRunControllerResponseMessages.MISSING_FILE_WITH_NAME.name() + " "
                                + TestRunMailGraphNames.testRunExecutionGraph.name()),
                        HttpStatus.BAD_REQUEST);
            }
            if (testRunMailData.getWithTestAutomationGraph()
                    && !fileNames.contains(TestRunMailGraphNames.testRunAutomationGraph.name())) {
                return new ResponseEntity<>(new MessageResponseData(
                        TestRunControllerResponseMessages.MISSING_FILE_WITH_NAME.name() + " "
                                + TestRunMailGraphNames.testRunAutomationGraph.name()),
                        HttpStatus.BAD_REQUEST);
            }
            if (testRunMailData.getWithLinkedTicketsGraph()
                    && !fileNames.contains(TestRunMailGraphNames.testRunLinkedTicketsGraph.name())) {
                return new ResponseEntity<>(new MessageResponseData(
                        TestRunControllerResponseMessages.MISSING_FILE_WITH_NAME.name() + " "
                                + TestRunMailGraphNames.testRunLinkedTicketsGraph.name()),
                        HttpStatus.BAD_REQUEST);

            }
            if (testRunMailData.getWithJiraIssuesGraph()
                    && !fileNames.contains(TestRunMailGraphNames.testRunLinkedJiraIssuesGraph.name())) {
                return new ResponseEntity<>(new MessageResponseData(
                        TestRunControllerResponseMessages.MISSING_FILE_WITH_NAME.name() + " "
                                + TestRunMailGraphNames.testRunLinkedJiraIssuesGraph.name()),
                        HttpStatus.BAD_REQUEST);
            }
        }
        return null;
    }
}
