/*
 * JPA entity for a test run webhook connection, scoped to an account and holding a name, a
 * description, a token and three test result statuses named for pass, fail and pending results.
 * The repository looks a connection up by its token, so the token is what identifies one from
 * outside. Every association is lazy, so reading it needs an open persistence context. The two
 * filled constructors differ only in whether a token is supplied.
 */
package com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_integration_test_run_webhook_connection")
public class TestRunWebhookConnection extends AbstractEntity {

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Read by TestRunWebhookConnectionRepository.findByWebhookToken, which returns a single row,
     * so two connections with the same token make that lookup throw; it is null when the
     * token-less constructor is used.
     */
    @Column(name = "webhook_token")
    private String webhookToken;

    /**
     * Lazy, nullable link to the owning account; findByNameAndAccountName and the other
     * account-scoped finders match on this account's name, so a connection without an account is
     * found by none of them.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id", nullable = true, insertable = true, updatable = true)
    private Account account;

    /**
     * Each of the three status links has a non-nullable join column, so all three must be set
     * before the row is inserted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Result_Status_Pass_Id", nullable = false, insertable = true, updatable = true)
    private TestResultStatus testResultStatusPass;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Result_Status_Fail_Id", nullable = false, insertable = true, updatable = true)
    private TestResultStatus testResultStatusFail;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Test_Result_Status_Pending_Id", nullable = false, insertable = true, updatable = true)
    private TestResultStatus testResultStatusPending;

    /**
     * The three status parameters share one type, so the compiler cannot catch a swapped order;
     * they are taken as pass, fail, then pending.
     */
    public TestRunWebhookConnection(String name, String description, String webhookToken, Account account, TestResultStatus testResultStatusPass, TestResultStatus testResultStatusFail, TestResultStatus testResultStatusPending) {
        this.name = name;
        this.description = description;
        this.webhookToken = webhookToken;
        this.account = account;
        this.testResultStatusPass = testResultStatusPass;
        this.testResultStatusFail = testResultStatusFail;
        this.testResultStatusPending = testResultStatusPending;
    }

    public TestResultStatus getTestResultStatusPending() {
        return testResultStatusPending;
    }

    public void setTestResultStatusPending(TestResultStatus testResultStatusPending) {
        this.testResultStatusPending = testResultStatusPending;
    }

    /**
     * No-argument constructor that JPA needs to instantiate loaded rows.
     */
    public TestRunWebhookConnection() {
    }

    /**
     * Leaves webhookToken null; call setWebhookToken before the connection can be found by token.
     */
    public TestRunWebhookConnection(String name, String description, Account account, TestResultStatus testResultStatusPass, TestResultStatus testResultStatusFail, TestResultStatus testResultStatusPending) {
        this.name = name;
        this.description = description;
        this.account = account;
        this.testResultStatusPass = testResultStatusPass;
        this.testResultStatusFail = testResultStatusFail;
        this.testResultStatusPending = testResultStatusPending;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebhookToken() {
        return webhookToken;
    }

    public void setWebhookToken(String webhookToken) {
        this.webhookToken = webhookToken;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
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
}
