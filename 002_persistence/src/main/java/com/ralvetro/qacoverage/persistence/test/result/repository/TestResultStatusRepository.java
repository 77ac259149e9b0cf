/*
 * Spring Data JPA repository for TestResultStatus rows keyed by UUID, with queries derived from
 * the method names. Besides paged and Specification-based searches, it offers per-account queries
 * on the integer order field: the highest order, and the statuses below, between or above a given
 * order, each sorted ascending.
 */
package com.ralvetro.qacoverage.persistence.test.result.repository;

import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TestResultStatusRepository extends JpaRepository<TestResultStatus, UUID> {

	Page<TestResultStatus> findAll(Specification<TestResultStatus> specification, Pageable pageable);

	int count(Specification<TestResultStatus> specification);

	Slice<TestResultStatus> findAllByAccountName(String accountName, Pageable pageable);

	List<TestResultStatus> findAll(Specification<TestResultStatus> specification);

	/**
	 * Sorting descending and taking the top row yields the status with the highest order for the
	 * account, or null when the account has none.
	 */
	TestResultStatus findTopByAccountIdOrderByOrderDesc(UUID accountId);

	List<TestResultStatus> findAllByAccountIdAndOrderLessThanOrderByOrderAsc(UUID accountId, int order);

	/**
	 * Includes the upper bound: with order 2 and newOrder 5 it returns orders 3, 4 and 5, while
	 * the next method returns only 3 and 4.
	 */
	List<TestResultStatus> findAllByAccountIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID accountId,
			int order, int newOrder);

	List<TestResultStatus> findAllByAccountIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID accountId,
			int order, int newOrder);

	List<TestResultStatus> findAllByAccountIdAndOrderGreaterThanOrderByOrderAsc(UUID accountId, int order);

	TestResultStatus findOne(Specification<TestResultStatus> deletedStatus);

	List<TestResultStatus> findAllByAccountNameAndIsDefault(String accountName, boolean isDefault);

	List<TestResultStatus> findAll(Specification<TestResultStatus> specification, Sort sort);

	TestResultStatus findByAccountNameAndWeight(String accountName, Integer weight);
}
