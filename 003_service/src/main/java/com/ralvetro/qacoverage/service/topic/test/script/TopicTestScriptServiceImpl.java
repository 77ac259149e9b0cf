/*
 * Spring service that reads and writes test scripts and their steps through two repositories, and
 * records history through TopicFieldHistoyService when asked. Steps are ordered by an integer
 * order field. The range queries use that field with strict bounds, so a step is never in its own
 * before or after list. The save methods write the history entry first, then the entity.
 */
package com.ralvetro.qacoverage.service.topic.test.script;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryTestCaseUpdateValue;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.topic.test.script.repository.TopicTestScriptRepository;
import com.ralvetro.qacoverage.persistence.topic.test.script.repository.TopicTestScriptStepRepository;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TopicTestScriptServiceImpl implements TopicTestScriptService {

	@Autowired
	private TopicTestScriptRepository topicTestScriptRepository;

	@Autowired
	private TopicTestScriptStepRepository topicTestScriptStepRepository;

	@Autowired
	private TopicFieldHistoyService topicFieldHistoryService;

	@Override
	public TopicTestScript getTestScriptByTopic(Topic topic) {
		return topicTestScriptRepository.findByTopicId(topic.getId());
	}

	@Override
	public TopicTestScript saveTestScript(TopicFieldHistory histo, TopicTestScript testScript) {
		// History is optional; when given, it is saved before the script itself.
		if (histo != null) {
			topicFieldHistoryService.save(histo);
		}
		return topicTestScriptRepository.save(testScript);
	}

	@Override
	public void deleteRelatedSteps(TopicTestScript testScript) {
		// Step IDs are first copied into a new list, so the loop deletes from that list and not
		// while walking the script's step collection.
		List<UUID> testSteps = testScript.getTopicTestScriptSteps().stream().map(AbstractEntity::getId)
				.collect(Collectors.toList());
		for (UUID topicTestScriptStep : testSteps) {
			deleteTestScriptStep(topicTestScriptStep);
		}
	}

	/**
	 * Deletes by ID; this differs from the public deleteTestScriptStep, which takes the entity.
	 */
	private void deleteTestScriptStep(UUID topicTestScriptStep) {
		topicTestScriptStepRepository.deleteById(topicTestScriptStep);
	}

	@Override
	public int getLastStepOrderByTopic(Topic topic) {
		TopicTestScript script = getTestScriptByTopic(topic);
		// Gives 0 when the topic has no script or the script has no steps, and otherwise the
		// highest order; steps ordered 1, 2 and 5 give 5. The top-step query runs twice when a
		// step exists.
		return script != null
				? topicTestScriptStepRepository.findTopByTopicTestScriptIdOrderByOrderDesc(script.getId()) != null
						? topicTestScriptStepRepository.findTopByTopicTestScriptIdOrderByOrderDesc(script.getId())
								.getOrder()
						: 0
				: 0;
	}

	@Override
	public TopicTestScriptStep getTestScriptStep(UUID stepId) {
		// Returns null when no step has this ID.
		return topicTestScriptStepRepository.findById(stepId).orElse(null);
	}

	@Override
	public TopicTestScriptStep saveTestScriptStep(User connectedUser, TopicTestScriptStep step,
			String historyStepAction) {
		// History is written only for a non-null action, with the step's order as a string value,
		// so 3 becomes "3"; in that case the step must have a script with a topic.
		if (historyStepAction != null) {
			TopicFieldHistoryTestCaseUpdateValue histo = new TopicFieldHistoryTestCaseUpdateValue(
					step.getOrder() + "");
			topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, step.getTopicTestScript().getTopic(),
					historyStepAction, List.of(histo)));
		}
		return topicTestScriptStepRepository.save(step);
	}

	@Override
	public List<TopicTestScriptStep> getTopicTestStepsBeforeSelected(TopicTestScriptStep step) {
		return topicTestScriptStepRepository.findAllByTopicTestScriptIdAndOrderLessThanOrderByOrderAsc(
				step.getTopicTestScript().getId(), step.getOrder());
	}

	@Override
	public List<TopicTestScriptStep> getTopicTestStepsBetweenSelected(TopicTestScriptStep step,
			TopicTestScriptStep afterStep) {
		// When step comes first, the range excludes step and includes afterStep; otherwise both
		// ends are excluded. Step order 2 with afterStep 5 gives orders 3, 4 and 5; order 5 with
		// afterStep 2 gives 3 and 4.
		if (step.getOrder() < afterStep.getOrder()) {
			return topicTestScriptStepRepository
					.findAllByTopicTestScriptIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(
							step.getTopicTestScript().getId(), step.getOrder(), afterStep.getOrder());
		} else {
			return topicTestScriptStepRepository
					.findAllByTopicTestScriptIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(
							step.getTopicTestScript().getId(), afterStep.getOrder(), step.getOrder());
		}
	}

	@Override
	public List<TopicTestScriptStep> getTopicTestStepsAfterSelected(TopicTestScriptStep step) {
		return topicTestScriptStepRepository.findAllByTopicTestScriptIdAndOrderGreaterThanOrderByOrderAsc(
				step.getTopicTestScript().getId(), step.getOrder());

	}

	@Override
	@Transactional
	public void deleteTestScriptStep(TopicTestScriptStep step) {
		topicTestScriptStepRepository.delete(step);
	}

	@Override
	public void delete(TopicTestScript topicTestScript) {
		topicTestScriptRepository.delete(topicTestScript);
	}

	@Override
	public List<TopicTestScriptStep> getTopicTestStepsByTestScript(TopicTestScript topicTestScript) {
		return topicTestScriptStepRepository.findAllByTopicTestScriptIdOrderByOrderAsc(topicTestScript.getId());
	}

}
