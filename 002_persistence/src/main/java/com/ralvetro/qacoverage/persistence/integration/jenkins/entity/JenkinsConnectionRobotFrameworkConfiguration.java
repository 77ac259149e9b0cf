/*
 * Stores the Robot Framework mapping of a Jenkins connection: which TestResultStatus rows count as
 * pass and fail, plus the owning connection link.
 */
package com.ralvetro.qacoverage.persistence.integration.jenkins.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

/**
 * The entity name also serves as the default table name.
 */
@Entity(name = "qacoverage_integration_jenkins_connection_robot_configuration")
public class JenkinsConnectionRobotFrameworkConfiguration extends AbstractEntity {

    /**
     * Owning side, whose FK_Jenkins_Connection_id column records the link. JenkinsConnection's
     * Robot setter assigns it automatically.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Jenkins_Connection_id", nullable = true, insertable = true, updatable = true)
    private JenkinsConnection jenkinsConnection;

    //TestResultStatus is not deleted!
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Result_Status_Pass_Id", nullable = false, insertable = true, updatable = true)
    private TestResultStatus testResultStatusPass;

    //TestResultStatus is not deleted!
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Result_Status_Fail_Id", nullable = false, insertable = true, updatable = true)
    private TestResultStatus testResultStatusFail;

    public JenkinsConnection getJenkinsConnection() {
        return jenkinsConnection;
    }

    /**
     * Called by JenkinsConnection.setJenkinsConnectionRobotFrameworkConfiguration, so changing
     * this method changes how that setter links the two sides.
     */
    public void setJenkinsConnection(JenkinsConnection jenkinsConnection) {
        this.jenkinsConnection = jenkinsConnection;
    }

    public TestResultStatus getTestResultStatusPass() {
        return testResultStatusPass;
    }

    public void setTestResultStatusPass(TestResultStatus testResultStatusPass) {
        this.testResultStatusPass = testResultStatusPass;
    }

    public TestResultStatus getTestResultStatusFail() {
        return testResultStatusFail;
    }

    public void setTestResultStatusFail(TestResultStatus testResultStatusFail) {
        this.testResultStatusFail = testResultStatusFail;
    }

    /**
     * Both status columns are NOT NULL in the mapping, so pass and fail statuses must be supplied
     * before the row is inserted. The connection argument may be null.
     */
    public JenkinsConnectionRobotFrameworkConfiguration(JenkinsConnection jenkinsConnection, TestResultStatus testResultStatusPass, TestResultStatus testResultStatusFail) {
        this.jenkinsConnection = jenkinsConnection;
        this.testResultStatusPass = testResultStatusPass;
        this.testResultStatusFail = testResultStatusFail;
    }

    /**
     * JPA needs this no-argument constructor to build entities from rows.
     */
    public JenkinsConnectionRobotFrameworkConfiguration() {
    }
}
