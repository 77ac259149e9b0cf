/*
 * Implements test result status management on two repositories, one for statuses and one for their
 * titles, plus the language and avatar services used when creating defaults. Listing and counting
 * build JPA specifications from search criteria scoped to an account name and sort by the order
 * field ascending. Order positions are per-account integers: getLastOrderByAccount gives the
 * highest one, and the before, between and after queries slice an account's statuses by position.
 * createTestResultDefaultStatuses seeds four statuses through a private helper, which first checks
 * for an existing default with the same English title.
 */
package com.ralvetro.qacoverage.service.test.result.status;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatusTitle;
import com.ralvetro.qacoverage.persistence.test.result.repository.TestResultStatusRepository;
import com.ralvetro.qacoverage.persistence.test.result.repository.TestResultStatusTitleRepository;
import com.ralvetro.qacoverage.persistence.test.result.specification.TestResultStatusSpecification;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.language.LanguageService;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TestResultStatusServiceImpl implements TestResultStatusService {

    @Autowired
    private TestResultStatusRepository testResultStatusRepository;

    @Autowired
    private TestResultStatusTitleRepository testResultStatusTitleRepository;

    /**
     * Supplies the EN and FR languages for the titles of created default statuses.
     */
    @Autowired
    private LanguageService languageService;

    /**
     * Supplies the avatar each default status is created with, looked up by key.
     */
    @Autowired
    private AvatarService avatarService;

    @Override
    public List<TestResultStatus> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName) {
        // PageRequest pages are zero-based, so selectedPage 0 with limit 20 yields the first 20
        // statuses by ascending order. A negative page or a limit below 1 makes PageRequest.of
        // throw IllegalArgumentException.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.ASC, "order"));
        TestResultStatusSpecification specEqualAccountName = new TestResultStatusSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        TestResultStatusSpecification specLikeTitle = new TestResultStatusSpecification(new SearchCriteria("likeTitle", "likeTitle", search));
        // Title matching is tied to the language code of the connected user's account, not to a
        // language passed by the caller.
        TestResultStatusSpecification specLikeTitleLang = new TestResultStatusSpecification(new SearchCriteria("likeTitleLang", "likeTitleLang", connectedUser.getAccount().getLanguage().getCode()));
        TestResultStatusSpecification specLikeIsExecuted = null;

        // The keywords IS_EXECUTED and NOT_EXECUTED, in any casing, add a criterion on the
        // executed flag; any other search text leaves it null.
        if (search.equalsIgnoreCase("IS_EXECUTED")) {
            specLikeIsExecuted = new TestResultStatusSpecification(new SearchCriteria("isExecuted", "equalIsExecuted", "true"));
        } else if (search.equalsIgnoreCase("NOT_EXECUTED")) {
            specLikeIsExecuted = new TestResultStatusSpecification(new SearchCriteria("isExecuted", "equalIsExecuted", "false"));
        }

        // The filter groups as account AND ((title AND title language) OR executed flag). So with
        // search "is_executed", a status of the account matches either by its title text or by
        // being executed.
        return testResultStatusRepository.findAll(Specification.where(specEqualAccountName.and(specLikeTitle.and(specLikeTitleLang).or(specLikeIsExecuted))), pagingResult).getContent();
    }

    @Override
    public int countAllByKeyword(String search, User connectedUser, String accountName) {
        TestResultStatusSpecification specEqualAccountName = new TestResultStatusSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        TestResultStatusSpecification specLikeTitle = new TestResultStatusSpecification(new SearchCriteria("likeTitle", "likeTitle", search));
        TestResultStatusSpecification specLikeTitleLang = new TestResultStatusSpecification(new SearchCriteria("likeTitleLang", "likeTitleLang", connectedUser.getAccount().getLanguage().getCode()));
        TestResultStatusSpecification specLikeIsExecuted = null;

        if (search.equalsIgnoreCase("IS_EXECUTED")) {
            specLikeIsExecuted = new TestResultStatusSpecification(new SearchCriteria("isExecuted", "equalIsExecuted", "true"));
        } else if (search.equalsIgnoreCase("NOT_EXECUTED")) {
            specLikeIsExecuted = new TestResultStatusSpecification(new SearchCriteria("isExecuted", "equalIsExecuted", "false"));
        }

        // This builds the same specification as getAllPerPageAndKeyword, so the total agrees with
        // the pages it returns; the repository's long count is narrowed to int.
        return (int) testResultStatusRepository.count(Specification.where(specEqualAccountName.and(specLikeTitle.and(specLikeTitleLang).or(specLikeIsExecuted))));
    }

    @Override
    public List<TestResultStatus> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.ASC, "order"));
        // Filters by account name with a derived query rather than with the specification that
        // countAll builds.
        return testResultStatusRepository.findAllByAccountName(accountName, pagingResult).getContent();
    }

    @Override
    public int countAll(User connectedUser, String accountName) {
        TestResultStatusSpecification specEqualAccountName = new TestResultStatusSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        return (int) testResultStatusRepository.count(Specification.where(specEqualAccountName));
    }

    @Override
    public List<TestResultStatus> getAll(User connectedUser, String accountName) {
        TestResultStatusSpecification specEqualAccountName = new TestResultStatusSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        // Unpaged: every status matching the account criterion comes back, sorted by order
        // ascending.
        return testResultStatusRepository.findAll(Specification.where(specEqualAccountName), Sort.by(Sort.Direction.ASC, "order"));
    }

    @Override
    public TestResultStatus get(UUID id) {
        // Returns null when no status has the id.
        return testResultStatusRepository.findById(id).orElse(null);
    }

    @Override
    public void save(TestResultStatus testResultStatus) {
        testResultStatusRepository.save(testResultStatus);
    }

    @Override
    public int getLastOrderByAccount(Account account) {
        // The repository query runs twice, once to test for a status and once to read its order.
        // An account with no statuses yields 0, so the next position assigned is 1.
        return testResultStatusRepository.findTopByAccountIdOrderByOrderDesc(account.getId()) != null ?
                testResultStatusRepository.findTopByAccountIdOrderByOrderDesc(account.getId()).getOrder() : 0;
    }

    @Override
    public TestResultStatusTitle getTitleByTestResultStatusIdAndLanguage(UUID id, Language language) {
        return testResultStatusTitleRepository.findByTestResultStatusIdAndLanguageId(id, language.getId());
    }

    @Override
    public void saveTitle(TestResultStatusTitle title) {
        testResultStatusTitleRepository.save(title);
    }

    @Override
    public void delete(TestResultStatus testResultStatus) {
        testResultStatusRepository.delete(testResultStatus);
    }

    @Override
    public List<TestResultStatusTitle> getTitlesByStatusId(UUID id) {
        return testResultStatusTitleRepository.findByTestResultStatusId(id);
    }

    @Override
    public List<TestResultStatus> getTestResultStatusBeforeSelected(TestResultStatus testResultStatus) {
        // Returns statuses of the same account with a strictly lower order, in ascending order.
        return testResultStatusRepository.findAllByAccountIdAndOrderLessThanOrderByOrderAsc(testResultStatus.getAccount().getId(), testResultStatus.getOrder());
    }

    @Override
    public List<TestResultStatus> getTestResultStatusBetweenSelected(TestResultStatus testResultStatus, TestResultStatus afterTestResultStatus) {
        // With the selected status at order 2 and the other at 5, this returns orders 3, 4 and 5,
        // including the upper end. Reversed, at 5 and 2, it returns only 3 and 4. Equal orders
        // take the else branch, whose bounds leave no order between them.
        if (testResultStatus.getOrder() < afterTestResultStatus.getOrder()) {
            return testResultStatusRepository.findAllByAccountIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(testResultStatus.getAccount().getId(),
                    testResultStatus.getOrder(), afterTestResultStatus.getOrder());
        } else {
            return testResultStatusRepository.findAllByAccountIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(testResultStatus.getAccount().getId(),
                    afterTestResultStatus.getOrder(), testResultStatus.getOrder());
        }
    }

    @Override
    public List<TestResultStatus> getTestResultStatusAfterSelected(TestResultStatus testResultStatus) {
        // Returns statuses of the same account with a strictly higher order, in ascending order.
        return testResultStatusRepository.findAllByAccountIdAndOrderGreaterThanOrderByOrderAsc(testResultStatus.getAccount().getId(), testResultStatus.getOrder());
    }

    @Override
    public TestResultStatus getDefaultByTitleAndAccount(String title, String language, Account account) {
        // Only the account's default statuses, matched by account name, are candidates, and their
        // ids bound the title lookup.
        List<UUID> ids = testResultStatusRepository.findAllByAccountNameAndIsDefault(account.getName(), true).stream()
                .map(AbstractEntity::getId).collect(Collectors.toList());
        // The same title query runs again to return the matching title's parent status; null comes
        // back when no title of those statuses matches the text and language code.
        return testResultStatusTitleRepository.findByTitleAndLanguageCodeAndTestResultStatusIdIn(title, language, ids) != null ?
                testResultStatusTitleRepository.findByTitleAndLanguageCodeAndTestResultStatusIdIn(title, language, ids).getTestResultStatus() : null;
    }

    @Override
    public TestResultStatus getByAccountAndWeight(Account account, Integer weight) {
        // Looks up by account name and weight; the default statuses are created with weights 10,
        // 20, 30 and 40.
        return testResultStatusRepository.findByAccountNameAndWeight(account.getName(), weight);
    }

    @Override
    public void createTestResultDefaultStatuses(Account account) {
        // Each call reads the current highest order again after the previous save, so positions
        // follow on. An account whose highest order is 3 gets PASS at 4, FAIL at 5, BLOCKED at 6
        // and NOT RUN at 7 when all four are created. NOT RUN is the only one created with its
        // executed flag false.
        saveTestResultStatus("PASS", "#28b849", account, true, 10, getLastOrderByAccount(account) + 1, "DEFAULT_PASS");
        saveTestResultStatus("FAIL", "#c00909", account, true, 20, getLastOrderByAccount(account) + 1, "DEFAULT_FAIL");
        saveTestResultStatus("BLOCKED", "#09a3b6", account, true, 30, getLastOrderByAccount(account) + 1, "DEFAULT_BLOCKED");
        saveTestResultStatus("NOT RUN", "#8a8a8a", account, false, 40, getLastOrderByAccount(account) + 1, "DEFAULT_NOT_RUN");
    }

    /**
     * Creates one status with EN and FR titles and the given color, weight, position and avatar,
     * unless a default of the account already carries the title.
     */
    private void saveTestResultStatus(String title, String color, Account account, boolean isExecuted, int weight, int position, String avatarKey) {
        // The existence check always uses the EN title, so a status whose English title was
        // changed no longer blocks a new one of the same name.
        if (getDefaultByTitleAndAccount(title, "EN", account) == null) {
            // Both titles carry the same text, so the FR title starts as the English word; the
            // second constructor argument is an empty string for each.
            List<TestResultStatusTitle> titles = List.of(
                    new TestResultStatusTitle(title, "", languageService.getByCode("EN")),
                    new TestResultStatusTitle(title, "", languageService.getByCode("FR"))
            );
            Avatar avatar = avatarService.getByKey(avatarKey);
            // position was computed by the caller before this existence check, from the highest
            // order at that moment.
            save(new TestResultStatus(color, true, true, isExecuted, position, account, avatar, null, weight, titles));
        }
    }

}
