/*
 * Serves topic field statuses through two Spring Data repositories, one for statuses and one for
 * their titles. Keyword listings and counts build the same specifications joined with AND, and
 * paging sorts newest createdAt first. Single-item lookups return null instead of throwing when
 * nothing matches. getStatusesNotUsed picks one of two id-membership queries depending on whether
 * any ids must be excluded, and getByAccountAndTitleAndLanguage reaches a status through one of
 * its titles.
 */
package com.ralvetro.qacoverage.service.topic.field.status;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.topic.field.status.repository.TopicFieldStatusRepository;
import com.ralvetro.qacoverage.persistence.topic.field.status.repository.TopicFieldStatusTitleRepository;
import com.ralvetro.qacoverage.persistence.topic.field.status.specification.TopicFieldStatusSpecification;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import static org.springframework.data.jpa.domain.Specification.where;

@Service
public class TopicFieldStatusServiceImpl implements TopicFieldStatusService {

    /**
     * Holds status entities, and runs the paged, specification and id-membership queries.
     */
    @Autowired
    private TopicFieldStatusRepository topicFieldStatusRepository;

    /**
     * Holds per-language titles, each of which links back to its status.
     */
    @Autowired
    private TopicFieldStatusTitleRepository topicFieldStatusTitleRepository;

    @Override
    public List<TopicFieldStatus> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName) {

        // PageRequest pages start at 0, so with limit 20 page 2 covers rows 40 to 59, ordered by
        // createdAt from newest to oldest.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        // The account filter, keyword filter and language filter are joined with AND, so a status
        // must pass all three to be listed.
        TopicFieldStatusSpecification specEqualAccountName = new TopicFieldStatusSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

        TopicFieldStatusSpecification specLikeTitle = new TopicFieldStatusSpecification(new SearchCriteria("likeTitle", "likeTitle", search));

        // connectedUser, its account and that account's language must all be non-null, or this
        // chain of getters throws a NullPointerException.
        TopicFieldStatusSpecification specLikeTitleLang = new TopicFieldStatusSpecification(new SearchCriteria("likeTitleLang", "likeTitleLang", connectedUser.getAccount().getLanguage().getCode()));

        // getContent drops the page metadata, so callers get the total from countAllByKeyword.
        return topicFieldStatusRepository.findAll(where(specEqualAccountName).and(specLikeTitle).and(specLikeTitleLang), pagingResult).getContent();
    }

    @Override
    public int countAllByKeyword(String search, User connectedUser, String accountName) {

        // Builds the same filters as getAllPerPageAndKeyword but without paging. A change to
        // either method must also go into the other, or pager totals will disagree with the listed
        // rows.
        TopicFieldStatusSpecification specEqualAccountName = new TopicFieldStatusSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

        TopicFieldStatusSpecification specLikeTitle = new TopicFieldStatusSpecification(new SearchCriteria("likeTitle", "likeTitle", search));

        TopicFieldStatusSpecification specLikeTitleLang = new TopicFieldStatusSpecification(new SearchCriteria("likeTitleLang", "likeTitleLang", connectedUser.getAccount().getLanguage().getCode()));

        // The repository count is a long narrowed to int, so a count above Integer.MAX_VALUE would
        // wrap around.
        return (int) topicFieldStatusRepository.count(where(specEqualAccountName).and(specLikeTitle).and(specLikeTitleLang));
    }

    @Override
    public List<TopicFieldStatus> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName) {

        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        // Gets its total from countAll.
        return topicFieldStatusRepository.findAllByAccountName(accountName, pagingResult).getContent();
    }

    @Override
    public int countAll(User connectedUser, String accountName) {

        TopicFieldStatusSpecification specEqualAccountName = new TopicFieldStatusSpecification(new SearchCriteria("accountName", "equalAccount", accountName));


        // Uses the account-name specification on its own and gives the total for getAllPerPage.
        return (int) topicFieldStatusRepository.count(where(specEqualAccountName));
    }

    @Override
    public List<TopicFieldStatusTitle> getTitlesByFieldStatusId(UUID id) {
        return topicFieldStatusTitleRepository.findByTopicFieldStatusId(id);
    }

    @Override
    public TopicFieldStatus get(UUID id) {
        // Returns null, not an exception, when no status has this id.
        return topicFieldStatusRepository.findById(id).orElse(null);
    }

    @Override
    public TopicFieldStatus save(TopicFieldStatus topicFieldStatus) {
        return topicFieldStatusRepository.save(topicFieldStatus);
    }

    @Override
    public TopicFieldStatusTitle getTitleByTopicFieldStatusIdAndLanguage(UUID statusId, Language language) {
        // Passes language.getId(), so language must be non-null. The result is the single title
        // for that status and language.
        return topicFieldStatusTitleRepository.findByTopicFieldStatusIdAndLanguageId(statusId, language.getId());
    }

    @Override
    public TopicFieldStatusTitle saveTitle(TopicFieldStatusTitle title) {
        return topicFieldStatusTitleRepository.save(title);
    }

    @Override
    public void delete(TopicFieldStatus topicFieldStatus) {
        topicFieldStatusRepository.delete(topicFieldStatus);
    }

    @Override
    public List<TopicFieldStatus> getByAccountAndIdNotIn(String accountName, List<UUID> fieldStatusIds) {
        return topicFieldStatusRepository.findByAccountNameAndIdNotIn(accountName, fieldStatusIds);
    }

    @Override
    public List<TopicFieldStatus> getAll(User connectedUser, String accountName) {
        TopicFieldStatusSpecification specEqualAccountName = new TopicFieldStatusSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        // The query has no Sort and no paging, so it returns every status of the account in
        // whatever order the database gives.
        return topicFieldStatusRepository.findAll(where(specEqualAccountName));
    }

    /**
     * For example, menuStatuses {A, B, C} with usedStatuses {B} gives statuses A and C. With an
     * empty usedStatuses it gives A, B and C.
     */
    @Override
    public List<TopicFieldStatus> getStatusesNotUsed(Set<UUID> usedStatuses, Set<UUID> menuStatuses) {

        // An empty usedStatuses is handled separately so that an empty set never reaches the NOT IN
        // query. With nothing to exclude, every status whose id is in menuStatuses is returned.
        return usedStatuses.isEmpty() ?
                this.topicFieldStatusRepository.findByIdIn(menuStatuses) :
                this.topicFieldStatusRepository.findByIdNotInAndIdIn(usedStatuses, menuStatuses);

    }

    @Override
    public TopicFieldStatus getByAccountAndTitleAndLanguage(Account account, String language, String title) {

        // Finds the title by language code, exact title text and the account id of its status. The
        // status is then read from the title.
        TopicFieldStatusTitle topicFieldStatusTitle = topicFieldStatusTitleRepository.findByLanguageCodeAndTitleAndTopicFieldStatusAccountId(language, title, account.getId());

        // Null when no title matches.
        return topicFieldStatusTitle != null ? topicFieldStatusTitle.getTopicFieldStatus() : null;
    }
}
