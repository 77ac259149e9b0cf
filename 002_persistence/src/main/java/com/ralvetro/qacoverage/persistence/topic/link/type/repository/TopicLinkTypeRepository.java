/*
 * Spring Data JPA repository for TopicLinkType entities keyed by UUID, where each query is derived
 * from its method name, so renaming a method changes the query it runs. The finders scope rows by
 * account name or account id. Several work on the integer order property: they fetch the top of
 * the ordering, or the rows below, above or between given positions, sorted ascending.
 */
package com.ralvetro.qacoverage.persistence.topic.link.type.repository;

import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicLinkTypeRepository extends JpaRepository<TopicLinkType, UUID> {

    Page<TopicLinkType> findAllByAccountName(String accountName, Pageable pageable);

    /**
     * Returns the account's row with the highest order, or null when the account has none.
     */
    TopicLinkType findTopByAccountIdOrderByOrderDesc(UUID accountId);

    List<TopicLinkType> findAllByAccountIdAndOrderLessThanOrderByOrderAsc(UUID accountId, int order);

    /**
     * The lower bound is exclusive and the upper bound inclusive, so order 2 and
     * orderLessThanEqual 5 return the rows at 3, 4 and 5.
     */
    List<TopicLinkType> findAllByAccountIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(
        UUID accountId,
        int order,
        int orderLessThanEqual
    );

    List<TopicLinkType> findAllByAccountIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(
        UUID accountId,
        int order,
        int orderLessThan
    );

    List<TopicLinkType> findAllByAccountIdAndOrderGreaterThanOrderByOrderAsc(UUID accountId, int order);

    List<TopicLinkType> findAllByAccountNameAndIsDefault(String accountName, boolean isDefault);

    int count(Specification<TopicLinkType> specification);

    Page<TopicLinkType> findAll(Specification<TopicLinkType> specification, Pageable pageable);

    List<TopicLinkType> findAll(Specification<TopicLinkType> specification, Sort sort);

    List<TopicLinkType> findAllByAccountNameAndTopicCategoriesNameContains(String accountName, String category);

    List<TopicLinkType> findAllByAccountNameAndTopicCategoriesNameContainsAndIsActive(
        String accountName,
        String category,
        boolean isActive
    );

    List<TopicLinkType> findByAccountNameAndLinkType(String accountName, String linkType);

    Slice<TopicLinkType> findAllByAccountNameAndLinkTypeNot(String accountName, String linkType, Pageable pageable);
}
