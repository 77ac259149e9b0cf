/*
 * Spring Data repository for topic test scripts keyed by UUID, which also exposes the custom
 * detach operation.
 */
package com.ralvetro.qacoverage.persistence.topic.test.script.repository;

import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicTestScriptRepository extends JpaRepository<TopicTestScript,UUID> ,TopicTestScriptCustomRepository {

    /**
     * Derived query on the topic's id; it returns null when no script matches and fails when more
     * than one does.
     */
    TopicTestScript findByTopicId(UUID topicId);

}
