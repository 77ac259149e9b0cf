/*
 * Implements JenkinsConnectionService over Spring Data repositories. Plain lookups and saves go
 * straight to JenkinsConnectionRepository. Paged listings build a zero-based PageRequest sorted by
 * createdAt descending. Keyword search and its count share one JPA Specification helper, so both
 * see the same rows. Token generation is handed to TestRunWebhookConnectionService, and each
 * framework configuration has its own repository, used only for deletion. The Katalon and Cypress
 * deletions detach the configuration from its connection before deleting it, while the Robot
 * deletion removes the row in bulk.
 */
package com.ralvetro.qacoverage.service.integration.jenkins;

import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionCypressFrameworkConfiguration;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionKatalonFrameworkConfiguration;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnectionRobotFrameworkConfiguration;
import com.ralvetro.qacoverage.persistence.integration.jenkins.repository.JenkinsConnectionCypressFrameworkConfigurationRepository;
import com.ralvetro.qacoverage.persistence.integration.jenkins.repository.JenkinsConnectionKatalonFrameworkConfigurationRepository;
import com.ralvetro.qacoverage.persistence.integration.jenkins.repository.JenkinsConnectionRepository;
import com.ralvetro.qacoverage.persistence.integration.jenkins.repository.JenkinsConnectionRobotFrameworkConfigurationRepository;
import com.ralvetro.qacoverage.service.integration.testRun.webhook.TestRunWebhookConnectionService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class JenkinsConnectionServiceImpl implements JenkinsConnectionService {

    /**
     * All dependencies are field-injected, so the class only works when Spring creates it.
     */
    @Autowired
    private JenkinsConnectionRepository jenkinsConnectionRepository;

    /**
     * Used only by generateWebHookToken.
     */
    @Autowired
    private TestRunWebhookConnectionService testRunWebhookConnectionService;

    /**
     * The three configuration repositories serve only the delete methods below.
     */
    @Autowired
    private JenkinsConnectionRobotFrameworkConfigurationRepository robotConfigurationRepository;

    @Autowired
    private JenkinsConnectionKatalonFrameworkConfigurationRepository katalonConfigurationRepository;

    @Autowired
    private JenkinsConnectionCypressFrameworkConfigurationRepository cypressConfigurationRepository;

    @Override
    public JenkinsConnection get(UUID id) {
        // Returns null rather than throwing when no row has this id.
        return jenkinsConnectionRepository.findById(id).orElse(null);
    }

    @Override
    public JenkinsConnection save(JenkinsConnection jenkinsConnection) {
        // Spring Data merges an entity that already has an id, so the same call both inserts and
        // updates. Keep using the returned instance, which may not be the argument.
        return jenkinsConnectionRepository.save(jenkinsConnection);
    }

    /**
     * A connection still used by a test run fails with DataIntegrityViolationException.
     */
    @Override
    public void delete(JenkinsConnection jenkinsConnection) {
        jenkinsConnectionRepository.delete(jenkinsConnection);
    }

    @Override
    public JenkinsConnection getByNameAndAccountName(String name, String accountName) {
        // The repository method takes the account first and the name second, which is the reverse
        // of this method's parameter order.
        return jenkinsConnectionRepository.findAllByAccountNameAndName(accountName, name);
    }

    @Override
    public JenkinsConnection getByWebhookToken(String webhookToken) {
        return jenkinsConnectionRepository.findByWebhookToken(webhookToken);
    }

    @Override
    public List<JenkinsConnection> getAll(String accountName) {
        return jenkinsConnectionRepository.findAllByAccountName(accountName);
    }

    @Override
    public List<JenkinsConnection> getAllPerPage(int selectedPage, int limit, String accountName) {
        // Page index is zero-based, and PageRequest rejects a negative page or a limit below 1.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        // Only this page's rows are returned; callers get the total from countAll.
        return jenkinsConnectionRepository.findAllByAccountName(accountName, pagingResult).getContent();
    }

    @Override
    public int countAll(String accountName) {
        return jenkinsConnectionRepository.countAllByAccountName(accountName);
    }

    @Override
    public List<JenkinsConnection> getAllPerPageAndKeyword(int selectedPage, int limit, String search, String accountName) {
        // Uses the same zero-based paging and newest-first sort as getAllPerPage; for example,
        // page 2 with limit 10 covers matches 21 to 30.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        return jenkinsConnectionRepository.findAll(accountAndKeywordSpecification(search, accountName), pagingResult).getContent();
    }

    @Override
    public int countAllByKeyword(String search, String accountName) {
        // Builds a fresh Specification from the same helper, so any change to the filter applies
        // to the pages and the count alike.
        return jenkinsConnectionRepository.count(accountAndKeywordSpecification(search, accountName));
    }

    /**
     * Connections of the account whose name, description, displayed username or webhook token
     * contains the keyword. The keyword is bound as a parameter; % and _ in it act as wildcards.
     */
    private Specification<JenkinsConnection> accountAndKeywordSpecification(String search, String accountName) {
        // Built once, outside the lambda, which then captures it. For example, a search of abc
        // gives %abc%, matching any value that contains abc; whether case matters follows the
        // database collation.
        String pattern = "%" + search + "%";
        // Account scoping is ANDed with the OR of the four text matches, so a keyword only ever
        // matches within the given account. A column holding null fails its LIKE and simply does
        // not match.
        return (root, query, builder) -> builder.and(
                builder.equal(root.get("account").get("name"), accountName),
                builder.or(
                        builder.like(root.<String>get("name"), pattern),
                        builder.like(root.<String>get("description"), pattern),
                        builder.like(root.<String>get("displayedUsername"), pattern),
                        builder.like(root.<String>get("webhookToken"), pattern)));
    }

    @Override
    public String generateWebHookToken(UUID jenkinsConnectionId) {
        // The same kind of token as the test-run webhook keys.
        return testRunWebhookConnectionService.generateWebHookToken(jenkinsConnectionId);
    }

    /**
     * The connection's setter cannot clear this reference, and while the connection stays loaded
     * its cascade would undo a plain remove at flush. A bulk delete removes the row in the
     * database directly.
     */
    @Override
    public void deleteRobotConfiguration(JenkinsConnectionRobotFrameworkConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        // Issues a single delete statement without loading the entity through the persistence
        // context, so no cascade or lifecycle callback runs for it.
        robotConfigurationRepository.deleteAllInBatch(Collections.singletonList(configuration));
    }

    @Override
    public void deleteKatalonConfiguration(JenkinsConnectionKatalonFrameworkConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        // Cleared first so the connection's cascade does not save the configuration again.
        if (configuration.getJenkinsConnection() != null) {
            configuration.getJenkinsConnection().setJenkinsConnectionKatalonFrameworkConfiguration(null);
        }
        // Deleted through the entity manager, so lifecycle handling applies, unlike the bulk
        // delete used for Robot.
        katalonConfigurationRepository.delete(configuration);
    }

    @Override
    public void deleteCypressConfiguration(JenkinsConnectionCypressFrameworkConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        // Follows the same order as the Katalon case: unlink the connection's side first, then
        // delete.
        if (configuration.getJenkinsConnection() != null) {
            configuration.getJenkinsConnection().setJenkinsConnectionCypressFrameworkConfiguration(null);
        }
        cypressConfigurationRepository.delete(configuration);
    }
}
