/*
 * Carries the state of one Jenkins build request from JenkinsRestClient to its callers. Once the
 * build has started, the number and URL are set; before that, only the queue item id ties the
 * request to the build that will follow.
 */
package com.ralvetro.qacoverage.service.integration.jenkins;

/**
 * What JenkinsRestClient learns about a queued build. A build that has not started yet carries
 * only its status and queue item id; number and URL stay null.
 */
public class JenkinsBuildResponse {

    /**
     * Boxed, so it can stay null while the build is still queued.
     */
    private Integer buildNumber;

    private String buildUrl;

    /**
     * A TestRunJenkinsBuildStatuses constant name, e.g. BUILDING or PENDING.
     */
    private String buildStatus;

    /**
     * Boxed, so it can be null when no queue item id is known.
     */
    private Long buildQueueItemId;

    /**
     * Every argument may be null; nothing is validated or derived here.
     */
    public JenkinsBuildResponse(Integer buildNumber, String buildUrl, String buildStatus, Long buildQueueItemId) {
        this.buildNumber = buildNumber;
        this.buildUrl = buildUrl;
        this.buildStatus = buildStatus;
        this.buildQueueItemId = buildQueueItemId;
    }

    public Integer getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(Integer buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getBuildUrl() {
        return buildUrl;
    }

    public void setBuildUrl(String buildUrl) {
        this.buildUrl = buildUrl;
    }

    public String getBuildStatus() {
        return buildStatus;
    }

    public void setBuildStatus(String buildStatus) {
        this.buildStatus = buildStatus;
    }

    public Long getBuildQueueItemId() {
        return buildQueueItemId;
    }

    public void setBuildQueueItemId(Long buildQueueItemId) {
        this.buildQueueItemId = buildQueueItemId;
    }
}
