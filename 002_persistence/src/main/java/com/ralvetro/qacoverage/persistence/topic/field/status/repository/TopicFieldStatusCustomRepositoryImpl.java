/*
 * Implements detach by passing the entity to the injected JPA EntityManager, so later changes to
 * that object are no longer tracked or flushed.
 */
package com.ralvetro.qacoverage.persistence.topic.field.status.repository;

import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class TopicFieldStatusCustomRepositoryImpl
    implements TopicFieldStatusCustomRepository {

  @PersistenceContext
  private EntityManager entityManager;
  
  @Override
  public void detach(TopicFieldStatus topicFieldStatus) {
    entityManager.detach(topicFieldStatus);
  }

}
