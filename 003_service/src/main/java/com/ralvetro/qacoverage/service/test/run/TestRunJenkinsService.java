/*
 * Contract for Jenkins-driven test runs: storing a run's Jenkins connection, launching a build for
 * chosen test case keys, polling a build, applying the post-build report, and reading stored
 * builds. Builds can be read one at a time, all at once, or page by page with a matching count.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunJenkinsBuild;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunJenkinsConnection;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

public interface TestRunJenkinsService {
    TestRunJenkinsConnection saveTestRunJenkinsConnection(TestRunJenkinsConnection testRunJenkinsConnection);
    /**
     * Takes the run plus the string keys of the test cases to execute. Declaring plain Exception
     * means callers must handle any checked failure.
     */
    void launchJenkinsBuild(Topic testRun, List<String> testCaseKeys) throws URISyntaxException, Exception;
    /**
     * Takes a stored build record and returns a build record, so callers should use the returned
     * object.
     */
    TestRunJenkinsBuild checkJenkinsBuildStatus(TestRunJenkinsBuild testRunJenkinsBuild) throws IOException, Exception;
    /**
     * The output report and the sent test case ids arrive as plain strings. Failures surface only
     * as the checked JenkinsException.
     */
    void processJenkinsPostBuild(JenkinsConnection jenkinsConnection, Topic testRun, TestRunJenkinsBuild testRunJenkinsBuild, String outputReport, String sentTestCaseIds) throws JenkinsException;
    /**
     * Returns a single build for the run, not a list.
     */
    TestRunJenkinsBuild getLastBuild(Topic testRun);
    List<TestRunJenkinsBuild> getAllBuilds(TestRunJenkinsConnection testRunJenkinsConnection);
    void saveTestRunJenkinsBuild(TestRunJenkinsBuild testRunJenkinsBuild);
    /**
     * Pairs with getAllBuildsPerPage to size the pagination. For example, 45 builds at pageSize 20
     * give 3 pages.
     */
    int countAllBuilds(TestRunJenkinsConnection testRunJenkinsConnection);
    List<TestRunJenkinsBuild> getAllBuildsPerPage(TestRunJenkinsConnection testRunJenkinsConnection, int page, int pageSize);
}
