/*
 * Records one build of the job linked to a test run: its URL, status, build number, queue item id,
 * start and end times, a count of test cases for each outcome, and any report parse errors. Each
 * build belongs to one TestRunJenkinsConnection through a lazy many-to-one link, and that
 * connection keeps the list of builds on the inverse side. All state is set through setters or the
 * full constructor; no method derives one value from another.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_test_run_jenkins_build")
public class TestRunJenkinsBuild extends AbstractEntity {

    @Column(name = "url")
    private String url;

    /**
     * Status is free text, stored as given; nothing here checks its values or transitions.
     */
    @Column(name = "status")
    private String status;

    /**
     * The build number is a primitive int that reads as 0 until set, while queueItemId is a Long
     * and can be null.
     */
    @Column(name = "number")
    private int number;

    @Column(name = "queue_item_id")
    private Long queueItemId;

    /**
     * Both timestamps may be null; TIMESTAMP(6) keeps six fractional-second digits.
     */
    @Column(name = "started_at", nullable = true, columnDefinition = "TIMESTAMP(6)")
    private Timestamp startedAt;

    @Column(name = "ended_at", nullable = true, columnDefinition = "TIMESTAMP(6)")
    private Timestamp endedAt;

    /**
     * The SQL default of 0 only appears in generated DDL; JPA inserts the field's Java value,
     * which for a primitive int is already 0 when never set. The same holds for the other counters
     * below.
     */
    @Column(name = "passed_test_cases_number", columnDefinition = "int default 0")
    private int passedTestCasesNumber;

    @Column(name = "failed_test_cases_number", columnDefinition = "int default 0")
    private int failedTestCasesNumber;

    @Column(name = "error_test_cases_number", columnDefinition = "int default 0")
    private int errorTestCasesNumber;

    @Column(name = "incomplete_test_cases_number", columnDefinition = "int default 0")
    private int incompleteTestCasesNumber;

    @Column(name = "skipped_test_cases_number", columnDefinition = "int default 0")
    private int skippedTestCasesNumber;

    @Column(name = "pending_test_cases_number", columnDefinition = "int default 0")
    private int pendingTestCasesNumber;

    /**
     * A TEXT column, so long parse error output is not limited to a VARCHAR length.
     */
    @Column(name = "report_parse_errors", columnDefinition = "TEXT")
    private String reportParseErrors;

    /**
     * The owning side of the relation: this join column stores the link, and because it is not
     * nullable it must be set before the entity is flushed. With lazy fetch, reading the
     * connection may need an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Run_Jenkins_Connection_Id", nullable = false, insertable = true, updatable = true)
    private TestRunJenkinsConnection testRunJenkinsConnection;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Timestamp getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Timestamp startedAt) {
        this.startedAt = startedAt;
    }

    public Long getQueueItemId() {
        return queueItemId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setQueueItemId(Long queueItemId) {
        this.queueItemId = queueItemId;
    }

    public TestRunJenkinsConnection getTestRunJenkinsConnection() {
        return testRunJenkinsConnection;
    }

    public void setTestRunJenkinsConnection(TestRunJenkinsConnection testRunJenkinsConnection) {
        this.testRunJenkinsConnection = testRunJenkinsConnection;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Timestamp getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Timestamp endedAt) {
        this.endedAt = endedAt;
    }

    public int getPassedTestCasesNumber() {
        return passedTestCasesNumber;
    }

    public void setPassedTestCasesNumber(int passedTestCasesNumber) {
        this.passedTestCasesNumber = passedTestCasesNumber;
    }

    public int getFailedTestCasesNumber() {
        return failedTestCasesNumber;
    }

    public void setFailedTestCasesNumber(int failedTestCasesNumber) {
        this.failedTestCasesNumber = failedTestCasesNumber;
    }

    public String getReportParseErrors() {
        return reportParseErrors;
    }

    public void setReportParseErrors(String reportParseErrors) {
        this.reportParseErrors = reportParseErrors;
    }

    public int getErrorTestCasesNumber() {
        return errorTestCasesNumber;
    }

    public void setErrorTestCasesNumber(int errorTestCasesNumber) {
        this.errorTestCasesNumber = errorTestCasesNumber;
    }

    public int getIncompleteTestCasesNumber() {
        return incompleteTestCasesNumber;
    }

    public void setIncompleteTestCasesNumber(int incompleteTestCasesNumber) {
        this.incompleteTestCasesNumber = incompleteTestCasesNumber;
    }

    public int getSkippedTestCasesNumber() {
        return skippedTestCasesNumber;
    }

    public void setSkippedTestCasesNumber(int skippedTestCasesNumber) {
        this.skippedTestCasesNumber = skippedTestCasesNumber;
    }

    public int getPendingTestCasesNumber() {
        return pendingTestCasesNumber;
    }

    public void setPendingTestCasesNumber(int pendingTestCasesNumber) {
        this.pendingTestCasesNumber = pendingTestCasesNumber;
    }

    /**
     * Sets only this side of the relation and leaves the connection's build list unchanged; use
     * TestRunJenkinsConnection.addTestRunJenkinsBuild to keep both sides consistent in memory.
     */
    public TestRunJenkinsBuild(String url, String status, int number, Long queueItemId, Timestamp startedAt, Timestamp endedAt, int passedTestCasesNumber, int failedTestCasesNumber, int errorTestCasesNumber, int incompleteTestCasesNumber, int skippedTestCasesNumber, int pendingTestCasesNumber, String reportParseErrors, TestRunJenkinsConnection testRunJenkinsConnection) {
        this.url = url;
        this.status = status;
        this.number = number;
        this.queueItemId = queueItemId;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.passedTestCasesNumber = passedTestCasesNumber;
        this.failedTestCasesNumber = failedTestCasesNumber;
        this.errorTestCasesNumber = errorTestCasesNumber;
        this.incompleteTestCasesNumber = incompleteTestCasesNumber;
        this.skippedTestCasesNumber = skippedTestCasesNumber;
        this.pendingTestCasesNumber = pendingTestCasesNumber;
        this.reportParseErrors = reportParseErrors;
        this.testRunJenkinsConnection = testRunJenkinsConnection;
    }

    /**
     * No-argument constructor that JPA needs to create instances when loading rows.
     */
    public TestRunJenkinsBuild(){}
}
