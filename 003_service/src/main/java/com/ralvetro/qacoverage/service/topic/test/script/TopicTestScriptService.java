/*
 * Declares operations on a topic's test script and its ordered steps: loading, saving and
 * deleting, finding the highest step order, and listing steps before, after or between given steps
 * by their order value. The save methods can also record a field history entry.
 */
package com.ralvetro.qacoverage.service.topic.test.script;

import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface TopicTestScriptService {

	TopicTestScript getTestScriptByTopic(Topic topic);

	List<TopicTestScriptStep> getTopicTestStepsByTestScript(TopicTestScript script);

	TopicTestScript saveTestScript(TopicFieldHistory histo, TopicTestScript testScript);

	void deleteRelatedSteps(TopicTestScript testScript);

	int getLastStepOrderByTopic(Topic topic);

	TopicTestScriptStep getTestScriptStep(UUID stepId);

	TopicTestScriptStep saveTestScriptStep(User connectedUser, TopicTestScriptStep step, String historyStepAction);

	List<TopicTestScriptStep> getTopicTestStepsBeforeSelected(TopicTestScriptStep step);

	/**
	 * Returns the steps strictly past step, up to afterStep, in either direction; the
	 * implementation includes afterStep only when it lies after step.
	 */
	List<TopicTestScriptStep> getTopicTestStepsBetweenSelected(TopicTestScriptStep step, TopicTestScriptStep afterStep);

	List<TopicTestScriptStep> getTopicTestStepsAfterSelected(TopicTestScriptStep step);

	void deleteTestScriptStep(TopicTestScriptStep step);

	void delete(TopicTestScript script);

}
