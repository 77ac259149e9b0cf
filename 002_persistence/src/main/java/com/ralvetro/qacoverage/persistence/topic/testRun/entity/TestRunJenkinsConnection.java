/*
 * Links a test run topic to a JenkinsConnection under a job name and holds the builds run for it.
 * The build side holds the foreign key, so the add, remove and set-list methods update each
 * build's back-reference along with the list, keeping both sides of the relation consistent in
 * memory.
 */
package com.ralvetro.qacoverage.persistence.topic.testRun.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_test_run_jenkins_connection")
public class TestRunJenkinsConnection extends AbstractEntity {

    @Column(name = "jenkins_job_name")
    private String jenkinsJobName;

    /**
     * One-to-one link to the test run topic through a required join column.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_TR_Id", nullable = false, insertable = true, updatable = true)
    private Topic testRun;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Jenkins_Connection_Id", nullable = false, insertable = true, updatable = true)
    private JenkinsConnection jenkinsConnection;

    /**
     * The inverse side, mapped by the build's field. Cascade ALL persists, merges and removes
     * builds along with this connection, but with no orphanRemoval, dropping a build from the list
     * does not delete its row.
     */
    @OneToMany(mappedBy = "testRunJenkinsConnection",cascade = CascadeType.ALL)
    private List<TestRunJenkinsBuild> testRunJenkinsBuilds = new ArrayList<>();


    public String getJenkinsJobName() {
        return jenkinsJobName;
    }

    public void setJenkinsJobName(String jenkinsJobName) {
        this.jenkinsJobName = jenkinsJobName;
    }

    public Topic getTestRun() {
        return testRun;
    }

    public void setTestRun(Topic testRun) {
        this.testRun = testRun;
    }

    public JenkinsConnection getJenkinsConnection() {
        return jenkinsConnection;
    }

    public void setJenkinsConnection(JenkinsConnection jenkinsConnection) {
        this.jenkinsConnection = jenkinsConnection;
    }

    public TestRunJenkinsConnection(String jenkinsJobName, Topic testRun, JenkinsConnection jenkinsConnection) {
        this.jenkinsJobName = jenkinsJobName;
        this.testRun = testRun;
        this.jenkinsConnection = jenkinsConnection;
    }

    public TestRunJenkinsConnection(){}

    public List<TestRunJenkinsBuild> getTestRunJenkinsBuilds() {
        return testRunJenkinsBuilds;
    }

    /**
     * Points every build at this connection, then adopts the given list instance itself; a null
     * list throws NullPointerException in the loop.
     */
    public void setTestRunJenkinsBuilds(List<TestRunJenkinsBuild> testRunJenkinsBuilds) {
        for(TestRunJenkinsBuild testRunJenkinsBuild:testRunJenkinsBuilds){
            testRunJenkinsBuild.setTestRunJenkinsConnection(this);
        }
        this.testRunJenkinsBuilds = testRunJenkinsBuilds;
    }

    /**
     * Sets the back-reference first, so the build's join column is filled when cascade persists
     * it.
     */
    public void addTestRunJenkinsBuild(TestRunJenkinsBuild testRunJenkinsBuild) {
        testRunJenkinsBuild.setTestRunJenkinsConnection(this);
        testRunJenkinsBuilds.add(testRunJenkinsBuild);
    }

    /**
     * Clears the build's reference, then drops it with List.remove, which matches by the build's
     * equals method.
     */
    public void removeTestRunJenkinsBuild(TestRunJenkinsBuild testRunJenkinsBuild) {
        testRunJenkinsBuild.setTestRunJenkinsConnection(null);
        testRunJenkinsBuilds.remove(testRunJenkinsBuild);
    }
}
