/*
 * Spring service that carries out the topic screen contract by delegating to four Spring Data
 * repositories, one for each level of the hierarchy: screen, row, row container and container
 * field. Screen listings are filtered by account name, either through JPA Specifications built
 * from SearchCriteria or through derived repository queries, and paged results are sorted newest
 * first by createdAt. Lookups by id return null instead of an Optional when nothing is found. Row
 * and field positions are plain integer order values, and the before, after and between queries
 * select siblings by comparing those values within the same screen or container.
 */
package com.ralvetro.qacoverage.service.topic.screen;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRow;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainer;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainerField;
import com.ralvetro.qacoverage.persistence.topic.screen.repository.TopicScreenRepository;
import com.ralvetro.qacoverage.persistence.topic.screen.repository.TopicScreenRowContainerFieldRepository;
import com.ralvetro.qacoverage.persistence.topic.screen.repository.TopicScreenRowContainerRepository;
import com.ralvetro.qacoverage.persistence.topic.screen.repository.TopicScreenRowRepository;
import com.ralvetro.qacoverage.persistence.topic.screen.specification.TopicScreenRowContainerFieldSpecification;
import com.ralvetro.qacoverage.persistence.topic.screen.specification.TopicScreenSpecification;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean, with its repositories injected into fields, so it only works when
 * the container creates it.
 */
@Service
public class TopicScreenServiceImpl implements TopicScreenService {

    @Autowired
    private TopicScreenRepository topicScreenRepository;

    @Autowired
    private TopicScreenRowContainerRepository topicScreenRowContainerRepository;

    /**
     * Repository for container fields, used by every field-level method below, including the
     * specification lookups at the end.
     */
    @Autowired
    private TopicScreenRowContainerFieldRepository topicScreenContainerFieldRepository;

    @Autowired
    private TopicScreenRowRepository topicScreenRowRepository;


    @Override
    public List<TopicScreen> getAllPerPageByAccountAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName) {
        // PageRequest.of takes a zero-based page and rejects a negative page or a size below 1;
        // for example page 2 with limit 10 yields the 21st to 30th newest screens.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        TopicScreenSpecification specLikeName = new TopicScreenSpecification(new SearchCriteria("name", "like", search));
        // The two criteria are ANDed, so a name match from another account is never returned; how
        // "like" and "equalAccount" are applied is decided by TopicScreenSpecification.
        TopicScreenSpecification specEqualAccountName = new TopicScreenSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

        Page<TopicScreen> pageResult = topicScreenRepository.findAll(Specification.where(specEqualAccountName).and(specLikeName), pagingResult);

        // Only the rows of the requested page are returned; the total needed for paging comes from
        // countAllByKeywordAndAccount, which builds the same two criteria.
        return pageResult.getContent();
    }

    @Override
    public List<TopicScreen> getAllPerPageByAccount(int selectedPage, int limit, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        // Filters through the derived findAllByAccountName query rather than the "equalAccount"
        // specification that countAllByAccount uses.
        Page<TopicScreen> pageResult = topicScreenRepository.findAllByAccountName(accountName, pagingResult);

        return pageResult.getContent();
    }

    @Override
    public int countAllByAccount(User connectedUser, String accountName) {
        TopicScreenSpecification specEqualAccountName = new TopicScreenSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

        // count returns a long; the cast to int wraps around if more than Integer.MAX_VALUE
        // screens match.
        return (int) topicScreenRepository.count(Specification.where(specEqualAccountName));
    }

    @Override
    public int countAllByKeywordAndAccount(String search, User connectedUser, String accountName) {
        TopicScreenSpecification specLikeName = new TopicScreenSpecification(new SearchCriteria("name", "like", search));
        TopicScreenSpecification specEqualAccountName = new TopicScreenSpecification(new SearchCriteria("accountName", "equalAccount", accountName));

        return (int) topicScreenRepository.count(Specification.where(specEqualAccountName).and(specLikeName));
    }

    @Override
    public TopicScreen getScreenByNameAndAccount(String name, String accountName) {
        return topicScreenRepository.findByNameAndAccountName(name, accountName);
    }

    @Override
    public TopicScreen save(TopicScreen topicScreen) {
        return topicScreenRepository.save(topicScreen);
    }

    @Override
    public TopicScreen get(UUID id) {
        // Returns null for an unknown id, so callers must check the result before using it.
        return topicScreenRepository.findById(id).orElse(null);
    }

    @Override
    public void delete(TopicScreen topicScreen) {
        // Children are removed bottom-up before the screen itself
        for(TopicScreenRow topicScreenRow : topicScreen.getTopicScreenRows()) {
            // The loops walk the collections held by the passed screen, so only children reachable
            // through these getters are deleted.
            for(TopicScreenRowContainer topicScreenRowContainer : topicScreenRow.getTopicScreenRowContainers()) {
                for(TopicScreenRowContainerField topicScreenRowContainerField : topicScreenRowContainer.getTopicScreenRowContainerFields()) {
                    // Each field is deleted by id before its container, and each container before
                    // its row, so no deleted parent is still referenced by a child that remains.
                    topicScreenContainerFieldRepository.deleteById(topicScreenRowContainerField.getId());
                }
                topicScreenRowContainerRepository.deleteById(topicScreenRowContainer.getId());
            }
            topicScreenRowRepository.deleteById(topicScreenRow.getId());
        }
        // The screen row itself goes last, after every child reached through its collections has
        // been removed.
        topicScreenRepository.deleteById(topicScreen.getId());
    }

    @Override
    public TopicScreenRowContainer getTopicScreenRowContainer(UUID topicScreenRowContainerId) {
        return topicScreenRowContainerRepository.findById(topicScreenRowContainerId).orElse(null);
    }

    @Override
    public TopicScreenRow getTopicScreenRow(UUID topicScreenRowId) {
        return topicScreenRowRepository.findById(topicScreenRowId).orElse(null);
    }

    @Override
    public TopicScreenRowContainerField getTopicScreenRowContainerField(UUID topicScreenRowContainerFieldId) {
        return topicScreenContainerFieldRepository.findById(topicScreenRowContainerFieldId).orElse(null);
    }

    @Override
    public int getLastFieldOrderByScreenRowContainer(TopicScreenRowContainer topicScreenRowContainer) {
        // The top-by-order query runs a second time when a field exists; with orders 1, 2 and 5
        // the result is 5, and an empty container gives 0.
        return topicScreenContainerFieldRepository.findTopByTopicScreenRowContainerIdOrderByOrderDesc(topicScreenRowContainer.getId()) != null ? topicScreenContainerFieldRepository.findTopByTopicScreenRowContainerIdOrderByOrderDesc(topicScreenRowContainer.getId()).getOrder() : 0;
    }

    @Override
    public int getLastRowOrderByScreen(TopicScreen topicScreen) {
        // Same pattern as for fields, but per screen: rows with orders 1 and 3 give 3, and a
        // screen with no rows gives 0.
        return topicScreenRowRepository.findTopByTopicScreenIdOrderByOrderDesc(topicScreen.getId()) != null ? topicScreenRowRepository.findTopByTopicScreenIdOrderByOrderDesc(topicScreen.getId()).getOrder() : 0;
    }

    @Override
    public TopicScreenRow saveTopicScreenRow(TopicScreenRow topicScreenRow) {
        return topicScreenRowRepository.save(topicScreenRow);
    }

    @Override
    public TopicScreenRowContainer saveTopicScreenRowContainer(TopicScreenRowContainer topicScreenRowContainer) {
        return topicScreenRowContainerRepository.save(topicScreenRowContainer);
    }

    @Override
    public TopicScreenRowContainerField saveTopicScreenRowContainerField(TopicScreenRowContainerField topicScreenRowContainerField) {
        return topicScreenContainerFieldRepository.save(topicScreenRowContainerField);
    }

    @Override
    public void deleteTopicScreenRow(TopicScreenRow topicScreenRow) {
        // Only the row is deleted; its containers are not removed here, and the order values of
        // the remaining rows are not renumbered.
        topicScreenRowRepository.delete(topicScreenRow);
    }

    @Override
    public void deleteTopicScreenRowContainerField(TopicScreenRowContainerField topicScreenRowContainerField) {
        // Deletes just this field; its siblings keep their order values, so a gap can remain in
        // the sequence.
        topicScreenContainerFieldRepository.delete(topicScreenRowContainerField);
    }

    @Override
    public List<TopicScreenRowContainerField> getTopicScreenRowContainerFieldsBeforeSelected(TopicScreenRowContainerField topicScreenRowContainerField) {
        // Strictly lower orders within the same container, ascending; for a field at order 3 among
        // orders 1 to 5 the result is the fields at 1 and 2.
        return topicScreenContainerFieldRepository.findAllByTopicScreenRowContainerIdAndOrderLessThanOrderByOrderAsc(
                topicScreenRowContainerField.getTopicScreenRowContainer().getId(), topicScreenRowContainerField.getOrder());
    }

    @Override
    public List<TopicScreenRow> getTopicScreenRowsBeforeSelected(TopicScreenRow topicScreenRow) {
        return topicScreenRowRepository.findAllByTopicScreenIdAndOrderLessThanOrderByOrderAsc(
                topicScreenRow.getTopicScreen().getId(), topicScreenRow.getOrder());
    }

    @Override
    public List<TopicScreenRowContainerField> getTopicScreenRowContainerFieldsBetweenSelected(TopicScreenRowContainerField topicScreenRowContainerField, TopicScreenRowContainerField afterTopicScreenRowContainerField) {
        // Moving toward a higher order, the range excludes the first field and includes the
        // second: from 2 to 5 gives orders 3, 4 and 5.
        if (topicScreenRowContainerField.getOrder() < afterTopicScreenRowContainerField.getOrder()) {
            return topicScreenContainerFieldRepository.findAllByTopicScreenRowContainerIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(
                    topicScreenRowContainerField.getTopicScreenRowContainer().getId(), topicScreenRowContainerField.getOrder(), afterTopicScreenRowContainerField.getOrder());
        } else {
            // Otherwise both ends are excluded: from 5 to 2 gives orders 3 and 4, and equal orders
            // give the empty range (x, x).
            return topicScreenContainerFieldRepository.findAllByTopicScreenRowContainerIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(
                    topicScreenRowContainerField.getTopicScreenRowContainer().getId(), afterTopicScreenRowContainerField.getOrder(), topicScreenRowContainerField.getOrder());
        }
    }

    @Override
    public List<TopicScreenRow> getTopicScreenRowsBetweenSelected(TopicScreenRow topicScreenRow, TopicScreenRow afterTopicScreenRow) {
        // Same rule as for fields, scoped to the first row's screen: rows 1 to 4 give 2, 3 and 4,
        // while 4 to 1 gives 2 and 3.
        if (topicScreenRow.getOrder() < afterTopicScreenRow.getOrder()) {
            return topicScreenRowRepository.findAllByTopicScreenIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(
                    topicScreenRow.getTopicScreen().getId(), topicScreenRow.getOrder(), afterTopicScreenRow.getOrder());
        } else {
            return topicScreenRowRepository.findAllByTopicScreenIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(
                    topicScreenRow.getTopicScreen().getId(), afterTopicScreenRow.getOrder(), topicScreenRow.getOrder());
        }
    }

    @Override
    public List<TopicScreenRowContainerField> getTopicScreenRowContainerFieldsAfterSelected(TopicScreenRowContainerField topicScreenRowContainerField) {
        // Strictly higher orders within the same container, ascending; the given field itself is
        // never included.
        return topicScreenContainerFieldRepository.findAllByTopicScreenRowContainerIdAndOrderGreaterThanOrderByOrderAsc(
                topicScreenRowContainerField.getTopicScreenRowContainer().getId(), topicScreenRowContainerField.getOrder());
    }

    @Override
    public List<TopicScreenRow> getTopicScreenRowsAfterSelected(TopicScreenRow topicScreenRow) {
        // Rows of the same screen with a strictly greater order, ascending; for the last row the
        // list is empty.
        return topicScreenRowRepository.findAllByTopicScreenIdAndOrderGreaterThanOrderByOrderAsc(
                topicScreenRow.getTopicScreen().getId(), topicScreenRow.getOrder());
    }

    @Override
    public List<TopicScreen> getAllByAccount(String accountName) {
        // Unpaged and unsorted; returns every screen of the account in one list.
        return topicScreenRepository.findAllByAccountName(accountName);
    }

    @Override
    public TopicScreenRowContainerField getTopicScreenFieldByFieldIdAndScreenId(UUID fieldId, UUID screenId) {
        TopicScreenRowContainerFieldSpecification specEqualTopicScreen = new TopicScreenRowContainerFieldSpecification(new SearchCriteria("equalTopicScreen", "equalTopicScreen", screenId));
        // The criteria keys are interpreted by TopicScreenRowContainerFieldSpecification, and
        // ANDing them keeps only fields of the given screen that also refer to the given field id.
        TopicScreenRowContainerFieldSpecification specEqualTopicField = new TopicScreenRowContainerFieldSpecification(new SearchCriteria("equalField", "equalField", fieldId));

        List<TopicScreenRowContainerField> containerFields = topicScreenContainerFieldRepository.findAll(
                Specification.where(specEqualTopicScreen).and(specEqualTopicField));
        // The query has no sort, so when several container fields match, which one is first
        // depends on the database; an empty result gives null.
        return containerFields.stream()
                .findFirst()
                .orElse(null);
    }

    @Override
    public TopicScreenRowContainerField getTopicFieldByTopicFieldTypeAndScreenId(TopicFieldType fieldType, UUID screenId) {
        TopicScreenRowContainerFieldSpecification specEqualTopicScreen = new TopicScreenRowContainerFieldSpecification(new SearchCriteria("equalTopicScreen", "equalTopicScreen", screenId));
        // fieldType is dereferenced for its id, so a null fieldType throws NullPointerException
        // before any query runs.
        TopicScreenRowContainerFieldSpecification specEqualTopicFieldType = new TopicScreenRowContainerFieldSpecification(new SearchCriteria("equalFieldType", "equalFieldType", fieldType.getId()));

        List<TopicScreenRowContainerField> containerFields = topicScreenContainerFieldRepository.findAll(
                Specification.where(specEqualTopicScreen).and(specEqualTopicFieldType));
        // As in the lookup above, the first unsorted match is returned, or null when the screen
        // has no field of that type.
        return containerFields.stream()
                .findFirst()
                .orElse(null);
    }
}
