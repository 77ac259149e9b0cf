/*
 * Applies one patch to many test run test cases in sequence and records progress in a
 * TopicBulkEditStatus record. For each id it loads the test case, copies the patch fields that are
 * present onto it, saves it, then raises and saves the edited count, so the stored status tracks
 * how many items have been written. At the end the status becomes TERMINATED, or FAILED if any
 * exception stops the loop.
 */
package com.ralvetro.qacoverage.rest.test.run;

import com.ralvetro.qacoverage.persistence.enums.TopicEditStatuses;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCasePatchData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.user.UserService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestRunTestCaseBulkEditBean {

    @Autowired
    private ProjectService projectService;

    @Autowired
    private TestResultStatusService testResultStatusService;

    @Autowired
    private TopicService topicService;

    @Autowired
    private TestRunTestCaseService testRunTestCaseService;

    @Autowired
    private UserService userService;

    /**
     * The caller supplies the status record; this method mutates it and saves it after every item
     * and once more at the end.
     */
    public void patchMultipleTestCases(TestRunTestCasePatchData testRunTestCasePatchData, Topic testRun, User connectedUser, TopicBulkEditStatus topicBulkEditStatus) {
        int editedTopicsNumber = 0;
        try {
            for (String trTcid : testRunTestCasePatchData.getTrTcIds()) {
                TestRunTestCase testRunTestCase = testRunTestCaseService.get(UUID.fromString(trTcid));
                // The status is looked up again for every test case; an unknown or inactive status
                // is skipped silently, and a valid one also marks the case as executed by the
                // connected user and not by Jenkins.
                if (!QacoverageUtils.isNullOrEmpty(testRunTestCasePatchData.getOverallStatusId())) {
                    TestResultStatus testResultStatus = testResultStatusService.get(UUID.fromString(testRunTestCasePatchData.getOverallStatusId()));
                    if (testResultStatus != null && testResultStatus.isActive()) {
                        testRunTestCase.setOverallStatus(testResultStatus);
                        testRunTestCase.setExecutedBy(connectedUser);
                        testRunTestCase.setExecutedByJenkins(false);
                    }
                }
                if (testRunTestCasePatchData.getExecutionTime() != null) {
                    testRunTestCase.setExecutionTime(testRunTestCasePatchData.getExecutionTime());
                }
                if (testRunTestCasePatchData.getOverallActualResult() != null) {
                    testRunTestCase.setOverallActualResult(testRunTestCasePatchData.getOverallActualResult());
                }
                // A null list leaves the assignee unchanged and an empty list clears it; otherwise
                // only the first id is used, and the assignee is set only when that user is
                // assigned to the test case's project.
                if (testRunTestCasePatchData.getAssigneeIds() != null) {
                    if (testRunTestCasePatchData.getAssigneeIds().isEmpty()) {
                        testRunTestCase.setAssignee(null);
                    } else {
                        User user = userService.get(UUID.fromString(testRunTestCasePatchData.getAssigneeIds().get(0)));
                        if (user != null && projectService.getAssignedUserByProjectAndUser(testRunTestCase.getTestCase().getProject().getId(), user.getId()) != null) {
                            testRunTestCase.setAssignee(user);
                        }
                        // Runs even when the user was not found or was not assigned to the
                        // project, in which case the assignee stays unchanged.
                        projectService.saveRecentSelectedProjectUser(testRunTestCase.getTestCase().getProject(), connectedUser, user);
                    }
                }
                testRunTestCaseService.save(testRunTestCase);
                editedTopicsNumber++;
                // With three ids the count is saved as 1, 2 and 3, after each test case is
                // written.
                topicBulkEditStatus.setEditedTopicsNumber(editedTopicsNumber);
                topicService.saveTopicEditStatus(topicBulkEditStatus);
            }
            topicBulkEditStatus.setStatus(TopicEditStatuses.TERMINATED);
            topicService.saveTopicEditStatus(topicBulkEditStatus);
        } catch (Exception e) {
            e.printStackTrace();
            topicBulkEditStatus.setStatus(TopicEditStatuses.FAILED);
            topicService.saveTopicEditStatus(topicBulkEditStatus);
        }
    }
}
