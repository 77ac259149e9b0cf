/*
 * Fragment interface adding a detach operation that derived queries cannot express.
 */
package com.ralvetro.qacoverage.persistence.topic.field.repository;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;

public interface TopicFieldStatusListValueCustomRepository {

    void detach(TopicFieldStatusListValue value);
}
