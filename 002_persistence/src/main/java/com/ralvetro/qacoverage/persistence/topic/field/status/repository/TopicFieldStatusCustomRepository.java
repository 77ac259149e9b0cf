/*
 * Declares the one hand-written repository operation, which detaches a TopicFieldStatus from the
 * persistence context.
 */
package com.ralvetro.qacoverage.persistence.topic.field.status.repository;

import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;

public interface TopicFieldStatusCustomRepository{
  
  void detach(TopicFieldStatus topicFieldStatus);
  
}
