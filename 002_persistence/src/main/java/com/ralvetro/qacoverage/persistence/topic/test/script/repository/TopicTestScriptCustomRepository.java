/*
 * Declares one extra repository operation: removing a topic test script from the current
 * persistence context.
 */
package com.ralvetro.qacoverage.persistence.topic.test.script.repository;

import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;

public interface TopicTestScriptCustomRepository {

    void detachTopicTestScript(TopicTestScript topicTestScript);
}
