/*
 * Spring Data derived queries that read a script's steps by ranges of their order value; all list
 * results are sorted ascending, and one query returns the single highest-order step.
 */
package com.ralvetro.qacoverage.persistence.topic.test.script.repository;

import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicTestScriptStepRepository extends JpaRepository<TopicTestScriptStep, UUID> {

    /**
     * Lower bound exclusive, upper bound inclusive: order 2 and order2 5 return steps 3, 4 and 5.
     */
    List<TopicTestScriptStep> findAllByTopicTestScriptIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(UUID topicTestScriptId, int order, int order2);

    List<TopicTestScriptStep> findAllByTopicTestScriptIdAndOrderLessThanOrderByOrderAsc(UUID topicTestScriptId, int order);

    /**
     * Both bounds exclusive: order 2 and order2 5 return steps 3 and 4.
     */
    List<TopicTestScriptStep> findAllByTopicTestScriptIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(UUID topicTestScriptId, int order, int order2);

    /**
     * Returns the step with the highest order, or null when the script has no steps.
     */
    TopicTestScriptStep findTopByTopicTestScriptIdOrderByOrderDesc(UUID topicTestScriptId);

    List<TopicTestScriptStep> findAllByTopicTestScriptIdAndOrderGreaterThanOrderByOrderAsc(UUID topicTestScriptId, int order);

    List<TopicTestScriptStep> findAllByTopicTestScriptIdOrderByOrderAsc(UUID topicTestScriptId);

}
