/*
 * Implements webhook connection management on top of a JPA repository, scoping lists and counts to
 * one account name. Plain listings use derived finder methods. Keyword search combines
 * specifications, so an entry matches when it belongs to the account and its name, description or
 * webhook token satisfies the like condition. The count and page methods build the same filter, so
 * the count can size the pages of a search. Tokens come from a shared SecureRandom; the generating
 * method only returns the token and does not save it.
 */
package com.ralvetro.qacoverage.service.integration.testRun.webhook;

import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnection;
import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.repository.TestRunWebhookConnectionRepository;
import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.specification.TestRunWebhookConnectionSpecification;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TestRunWebhookConnectionServiceImpl implements TestRunWebhookConnectionService {

    /**
     * A single SecureRandom is shared by all calls; SecureRandom is thread-safe, so concurrent
     * token requests can use it.
     */
    private static final SecureRandom WEBHOOK_TOKEN_RANDOM = new SecureRandom();

    /**
     * The total number of digits in a token, counting the leading one.
     */
    private static final int WEBHOOK_TOKEN_LENGTH = 32;

    @Autowired
    private TestRunWebhookConnectionRepository testRunWebhookConnectionRepository;

    @Override
    public TestRunWebhookConnection getByNameAndAccountName(String name, String accountName) {
        return testRunWebhookConnectionRepository.findByNameAndAccountName(name, accountName);
    }

    @Override
    public TestRunWebhookConnection save(TestRunWebhookConnection testRunWebhookConnection) {
        return testRunWebhookConnectionRepository.save(testRunWebhookConnection);
    }

    @Override
    public String generateWebHookToken(UUID testRunWebhookConnectionId) {
        // One leading digit plus 31 loop passes gives exactly 32 characters, so the builder never
        // has to grow.
        StringBuilder token = new StringBuilder(WEBHOOK_TOKEN_LENGTH);
        // the token is a string of decimal digits whose first digit is from 1 to 9
        token.append(WEBHOOK_TOKEN_RANDOM.nextInt(9) + 1);
        for (int i = 1; i < WEBHOOK_TOKEN_LENGTH; i++) {
            token.append(WEBHOOK_TOKEN_RANDOM.nextInt(10));
        }
        return token.toString();
    }

    @Override
    public TestRunWebhookConnection get(UUID id) {
        // Returns null rather than an empty Optional when no connection has this id.
        return testRunWebhookConnectionRepository.findById(id).orElse(null);
    }

    @Override
    public List<TestRunWebhookConnection> getAll(String accountName) {
        return testRunWebhookConnectionRepository.findAllByAccountNameOrderByCreatedAtDesc(accountName);
    }

    @Override
    public int countAll(String accountName) {
        return testRunWebhookConnectionRepository.countByAccountName(accountName);
    }

    @Override
    public int countAllByKeyword(String search, String accountName) {

        // The same search text is applied to name, description and token, so one keyword can match
        // through any of the three.
        TestRunWebhookConnectionSpecification specLikeName = new TestRunWebhookConnectionSpecification(new SearchCriteria("name", "like", search));
        TestRunWebhookConnectionSpecification specEqualAccount = new TestRunWebhookConnectionSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));

        TestRunWebhookConnectionSpecification specLikeDescription = new TestRunWebhookConnectionSpecification(new SearchCriteria("description", "like", search));
        TestRunWebhookConnectionSpecification specLikeWebhookToken = new TestRunWebhookConnectionSpecification(new SearchCriteria("webhookToken", "like", search));

        // The filter is account AND (token OR description OR name): a connection counts when it
        // belongs to the account and at least one like condition holds. The repository's long
        // count is narrowed to int.
        return (int) testRunWebhookConnectionRepository.count(Specification.where(specEqualAccount.and(specLikeWebhookToken.or(specLikeDescription).or(specLikeName))));


    }

    @Override
    public List<TestRunWebhookConnection> getAllPerPageAndKeyword(int selectedPage, int limit, String search, String accountName) {
        // The page index is zero-based and entries are sorted newest first by createdAt, so page 0
        // holds the latest ones. PageRequest.of rejects a negative page or a limit below 1.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        TestRunWebhookConnectionSpecification specLikeName = new TestRunWebhookConnectionSpecification(new SearchCriteria("name", "like", search));
        TestRunWebhookConnectionSpecification specEqualAccount = new TestRunWebhookConnectionSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));

        TestRunWebhookConnectionSpecification specLikeDescription = new TestRunWebhookConnectionSpecification(new SearchCriteria("description", "like", search));
        TestRunWebhookConnectionSpecification specLikeWebhookToken = new TestRunWebhookConnectionSpecification(new SearchCriteria("webhookToken", "like", search));

        // Uses the same filter as countAllByKeyword; only the current page's content is returned,
        // not the total.
        return testRunWebhookConnectionRepository.findAll(Specification.where(specEqualAccount.and(specLikeWebhookToken.or(specLikeDescription).or(specLikeName))), pagingResult).getContent();

    }

    @Override
    public List<TestRunWebhookConnection> getAllPerPage(int selectedPage, int limit, String accountName) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        // No keyword filter is applied here; pair this with countAll to get the total for paging.
        return testRunWebhookConnectionRepository.findAllByAccountName(accountName, pagingResult).getContent();
    }

    @Override
    public void delete(TestRunWebhookConnection testRunWebhookConnection) {
        testRunWebhookConnectionRepository.delete(testRunWebhookConnection);
    }

    @Override
    public TestRunWebhookConnection getByWebhookToken(String webhookToken) {
        // Looks up a connection by its exact token value.
        return testRunWebhookConnectionRepository.findByWebhookToken(webhookToken);
    }

}
