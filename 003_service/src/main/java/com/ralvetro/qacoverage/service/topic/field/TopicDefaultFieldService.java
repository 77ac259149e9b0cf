/*
 * Declares saving a default topic field and looking one up by its name or by its UUID.
 */
package com.ralvetro.qacoverage.service.topic.field;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicDefaultField;

import java.util.UUID;

public interface TopicDefaultFieldService {
    TopicDefaultField save(TopicDefaultField topicDefaultField);

    TopicDefaultField getByName(String name);

    TopicDefaultField get(UUID topicFieldId);
}
