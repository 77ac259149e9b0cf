/*
 * Spring Data JPA repository for JenkinsConnection entities keyed by UUID, with lookups by account
 * name, by specification and by webhook token.
 */
package com.ralvetro.qacoverage.persistence.integration.jenkins.repository;

import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface JenkinsConnectionRepository extends JpaRepository<JenkinsConnection, UUID> {

    /**
     * Spring Data builds each findAllBy and countAllBy query from the method name; this variant
     * returns one page plus the total count.
     */
    Page<JenkinsConnection> findAllByAccountName(String accountName, Pageable pageable);

    int countAllByAccountName(String accountName);

    int count(Specification<JenkinsConnection> specification);

    Page<JenkinsConnection> findAll(Specification<JenkinsConnection> specification, Pageable pageable);

    /**
     * Returns one entity despite the findAll prefix: null when no row matches, and Spring Data
     * throws when more than one does.
     */
    JenkinsConnection findAllByAccountNameAndName(String accountName, String connectionName);

    List<JenkinsConnection> findAllByAccountName(String accountName);

    JenkinsConnection findByWebhookToken(String webhookToken);
}
