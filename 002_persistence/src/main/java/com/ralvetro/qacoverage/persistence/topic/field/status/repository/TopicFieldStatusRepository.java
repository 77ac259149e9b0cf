/*
 * Spring Data repository for TopicFieldStatus keyed by UUID. Most methods are derived queries, and
 * Spring Data turns their names into where clauses; detach comes from the custom fragment this
 * interface extends. The Specification overloads let callers build criteria at run time, with or
 * without paging.
 */
package com.ralvetro.qacoverage.persistence.topic.field.status.repository;

import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldStatusRepository
    extends JpaRepository<TopicFieldStatus, UUID>, TopicFieldStatusCustomRepository {

  /**
   * Counts the rows matching the runtime criteria, returned as an int rather than the long of the
   * standard count.
   */
  int count(Specification<TopicFieldStatus> spec);

  Page<TopicFieldStatus> findAllByAccountName(String accName, Pageable pageable);

  Page<TopicFieldStatus> findAll(Specification<TopicFieldStatus> specification, Pageable pageable);

  public List<TopicFieldStatus> findByAccountNameAndIdNotIn(String accountName,
      List<UUID> statusIds);

  public List<TopicFieldStatus> findAll(Specification<TopicFieldStatus> spec);

  /**
   * Returns statuses whose id is in statusIds but not in excludedStatusIds; for example, {a,b,c}
   * with {b} excluded yields a and c.
   */
  List<TopicFieldStatus> findByIdNotInAndIdIn(Set<UUID> excludedStatusIds, Set<UUID> statusIds);

  List<TopicFieldStatus> findByIdIn(Set<UUID> statusIds);
  
}
