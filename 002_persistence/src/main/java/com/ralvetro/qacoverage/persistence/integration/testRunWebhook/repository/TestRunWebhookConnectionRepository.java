/*
 * Spring Data repository for test run webhook connections, scoped by account name or found by
 * webhook token; single-result finders return null on no match.
 */
package com.ralvetro.qacoverage.persistence.integration.testRunWebhook.repository;

import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnection;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TestRunWebhookConnectionRepository extends JpaRepository<TestRunWebhookConnection, UUID> {

    public TestRunWebhookConnection findByNameAndAccountName(String name, String account);

    /**
     * Ordered newest first by createdAt, which TestRunWebhookConnection does not declare itself.
     */
    public List<TestRunWebhookConnection> findAllByAccountNameOrderByCreatedAtDesc(String account);

    public int countByAccountName(String account);

    public Page<TestRunWebhookConnection> findAllByAccountName(String account, Pageable pageable);

    public int count(Specification<TestRunWebhookConnection> spec);

    public Page<TestRunWebhookConnection> findAll(Specification<TestRunWebhookConnection> spec, Pageable pageable);

    /**
     * Returns null for an unknown token and throws if more than one connection carries it;
     * connections built without a token are not matched by a non-null argument.
     */
    public TestRunWebhookConnection findByWebhookToken(String webhookToken);
}
