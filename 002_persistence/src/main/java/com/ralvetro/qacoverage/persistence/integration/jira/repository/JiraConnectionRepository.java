/*
 * Spring Data repository for Jira connections, with lookups scoped to an account's name. Query
 * methods are derived from their names, so renaming a method or an entity property it mentions
 * changes or breaks the query.
 */
package com.ralvetro.qacoverage.persistence.integration.jira.repository;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface JiraConnectionRepository extends JpaRepository<JiraConnection, UUID> {

    /**
     * Returns null when nothing matches and throws if several connections share the name within
     * the account.
     */
    public JiraConnection findByNameAndAccountName(String name, String account);

    public Page<JiraConnection> findAllByAccountName(String account, Pageable pageable);

    public int count(Specification<JiraConnection> spec);

    public Page<JiraConnection> findAll(Specification<JiraConnection> spec, Pageable pageable);

    public List<JiraConnection> findAllByAccountName(String account);
}
