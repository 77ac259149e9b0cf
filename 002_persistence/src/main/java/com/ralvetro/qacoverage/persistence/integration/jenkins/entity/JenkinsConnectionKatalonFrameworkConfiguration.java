/*
 * Holds the Katalon settings of a Jenkins connection: four TestResultStatus references for the
 * pass, fail, error and incomplete outcomes, and a link to its connection. The connection owns its
 * lifecycle through a cascading, orphan-removing inverse field. The status references carry no
 * cascade, so removing this row leaves the statuses in place.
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
 * The entity name doubles as the default table name and the JPQL entity name.
 */
@Entity(name = "qacoverage_integration_jenkins_connection_katalon_configuration")
public class JenkinsConnectionKatalonFrameworkConfiguration extends AbstractEntity {

    /**
     * Owning side: the FK_Jenkins_Connection_id column stored with this row is the only persisted
     * record of which connection it belongs to. The column allows null, so leaving this field
     * unset saves an unlinked row.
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

    //TestResultStatus is not deleted!
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Result_Status_Error_Id", nullable = false, insertable = true, updatable = true)
    private TestResultStatus testResultStatusError;

    //TestResultStatus is not deleted!
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Result_Status_Incomplete_Id", nullable = false, insertable = true, updatable = true)
    private TestResultStatus testResultStatusIncomplete;

    public JenkinsConnection getJenkinsConnection() {
        return jenkinsConnection;
    }

    /**
     * Does not touch the connection's jenkinsConnectionKatalonFrameworkConfiguration field,
     * because JenkinsConnection's Katalon setter does not call back here. Keep both sides in step
     * by hand.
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

    public TestResultStatus getTestResultStatusError() {
        return testResultStatusError;
    }

    public void setTestResultStatusError(TestResultStatus testResultStatusError) {
        this.testResultStatusError = testResultStatusError;
    }

    public TestResultStatus getTestResultStatusIncomplete() {
        return testResultStatusIncomplete;
    }

    public void setTestResultStatusIncomplete(TestResultStatus testResultStatusIncomplete) {
        this.testResultStatusIncomplete = testResultStatusIncomplete;
    }

    /**
     * The four status join columns are NOT NULL in the mapping, so pass, fail, error and
     * incomplete must all be non-null before insert. Only the connection argument may be null,
     * since its column allows it.
     */
    public JenkinsConnectionKatalonFrameworkConfiguration(JenkinsConnection jenkinsConnection,
                                                          TestResultStatus testResultStatusPass,
                                                          TestResultStatus testResultStatusFail,
                                                          TestResultStatus testResultStatusError,
                                                          TestResultStatus testResultStatusIncomplete) {
        this.jenkinsConnection = jenkinsConnection;
        this.testResultStatusPass = testResultStatusPass;
        this.testResultStatusFail = testResultStatusFail;
        this.testResultStatusError = testResultStatusError;
        this.testResultStatusIncomplete = testResultStatusIncomplete;
    }

    /**
     * Required by JPA to instantiate the entity when reading from the database.
     */
    public JenkinsConnectionKatalonFrameworkConfiguration() {
    }
}
