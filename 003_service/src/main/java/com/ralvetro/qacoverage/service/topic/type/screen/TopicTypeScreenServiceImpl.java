/*
 * Implements the topic type screen service over one Spring Data repository: paged and keyword
 * listing, counts, lookup, save, delete, and a listing that excludes screens tied to given topic
 * types. Keyword search combines JPA Specifications so results stay in one account while the
 * keyword may match the screen's name, its topic type's name or its topic screen's name. Each
 * count method rebuilds the Specification of its list counterpart so totals match pages. Paging
 * uses a zero-based PageRequest sorted newest first by createdAt.
 */
package com.ralvetro.qacoverage.service.topic.type.screen;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.topic.type.screen.repository.TopicTypeScreenRepository;
import com.ralvetro.qacoverage.persistence.topic.type.screen.specification.TopicTypeScreenSpecification;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TopicTypeScreenServiceImpl implements TopicTypeScreenService {

    @Autowired
    private TopicTypeScreenRepository topicTypeScreenRepository;

    @Override
    public int countAllByAccount(User connectedUser, String accountName) {

        TopicTypeScreenSpecification specEqualAccountName = new TopicTypeScreenSpecification(
                new SearchCriteria("accountName", "equalAccount", accountName));

        // Gives the total for getAllPerPageByAccount; the repository's long count is narrowed to
        // int.
        return (int) topicTypeScreenRepository
                .count(Specification.where(specEqualAccountName));
    }

    @Override
    public List<TopicTypeScreen> getAllPerPageByAccountAndKeyword(int selectedPage, int limit,
            String search, User connectedUser, String accountName) {
        // selectedPage is zero-based, so page 0 with limit 20 returns the 20 most recently created
        // screens of the account.
        Pageable pagingResult = PageRequest.of(selectedPage, limit,
                Sort.by(Sort.Direction.DESC, "createdAt"));

        TopicTypeScreenSpecification specLikeName = new TopicTypeScreenSpecification(
                new SearchCriteria("name", "like", search));

        TopicTypeScreenSpecification specLikeTopicScreenName = new TopicTypeScreenSpecification(
                new SearchCriteria("topicScreenName", "likeTopicScreenName",
                        search));

        TopicTypeScreenSpecification specLikeTopicTypeName = new TopicTypeScreenSpecification(
                new SearchCriteria("topicTypeName", "likeTopicTypeName", search));

        TopicTypeScreenSpecification specEqualAccountName = new TopicTypeScreenSpecification(
                new SearchCriteria("accountName", "equalAccount", accountName));

        // The predicate is account AND (name OR topic type name OR topic screen name). A match on
        // any one of the three names is enough, but only within the given account.
        return topicTypeScreenRepository
                .findAll(Specification.where(specEqualAccountName
                        .and(specLikeName.or(specLikeTopicTypeName).or(specLikeTopicScreenName))),
                        pagingResult)
                .getContent();
    }

    @Override
    public int countAllByKeywordAndAccount(String search, User connectedUser, String accountName) {
        TopicTypeScreenSpecification specLikeName = new TopicTypeScreenSpecification(
                new SearchCriteria("name", "like", search));

        TopicTypeScreenSpecification specLikeTopicScreenName = new TopicTypeScreenSpecification(
                new SearchCriteria("topicScreenName", "likeTopicScreenName",
                        search));

        TopicTypeScreenSpecification specLikeTopicTypeName = new TopicTypeScreenSpecification(
                new SearchCriteria("topicTypeName", "likeTopicTypeName", search));

        TopicTypeScreenSpecification specEqualAccountName = new TopicTypeScreenSpecification(
                new SearchCriteria("accountName", "equalAccount", accountName));

        // Must keep the same predicate as getAllPerPageByAccountAndKeyword so the total agrees
        // with the paged rows.
        return (int) topicTypeScreenRepository
                .count(Specification.where(specEqualAccountName
                        .and(specLikeName.or(specLikeTopicTypeName).or(specLikeTopicScreenName))));
    }

    @Override
    public List<TopicTypeScreen> getAllPerPageByAccount(int selectedPage, int limit,
            User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit,
                Sort.by(Sort.Direction.DESC, "createdAt"));
        return topicTypeScreenRepository.findAllByAccountName(accountName, pagingResult)
                .getContent();
    }

    @Override
    public TopicTypeScreen get(UUID id) {
        // Returns null when no screen has the id.
        return topicTypeScreenRepository.findById(id).orElse(null);
    }

    @Override
    public TopicTypeScreen getByNameAndAccountName(String name, String accountName) {
        return topicTypeScreenRepository.findByNameAndAccountName(name, accountName);
    }

    @Override
    public TopicTypeScreen save(TopicTypeScreen topicTypeScreen) {
        // saveAndFlush writes the change to the database at once, so constraint violations surface
        // on this call rather than at transaction commit.
        return topicTypeScreenRepository.saveAndFlush(topicTypeScreen);
    }

    @Override
    public void delete(TopicTypeScreen topicTypeScreen) {
        // Deletes by the entity's id, so only the id of the passed object matters; a null id makes
        // deleteById throw IllegalArgumentException.
        topicTypeScreenRepository.deleteById(topicTypeScreen.getId());
    }

    @Override
    public List<TopicTypeScreen> getByAccountAndTopicTypeNotIn(String accountName,
            List<UUID> usedTopicTypes) {

        // An empty exclusion list returns every screen of the account and skips the NOT IN query.
        // For example, with ids [A], only screens whose topic type id is not A come back.
        return usedTopicTypes.isEmpty() ? topicTypeScreenRepository.findAllByAccountName(accountName)
                : topicTypeScreenRepository.findAllByAccountNameAndTopicTypeIdNotIn(accountName,
                        usedTopicTypes);
    }

    @Override
    public List<TopicTypeScreen> getAllByAccount(String accountName) {
        return topicTypeScreenRepository.findAllByAccountName(accountName);
    }
}
