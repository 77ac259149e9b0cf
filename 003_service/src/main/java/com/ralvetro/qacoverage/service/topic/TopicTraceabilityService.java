package com.ralvetro.qacoverage.service.topic;

import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicTopicLink;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;

import java.util.List;
import java.util.UUID;

public interface TopicTraceabilityService {

	public List<TopicTopicLink> getTopicsLinkedToTopicAndTopicCategoryInPerPage(int pageIndex, int i, Topic topic, List<String> asList);

	public TopicTopicLink linkTopic(Topic fromTopic, Topic toTopic, TopicLinkType topicLinkType);

	public TopicTopicLink getById(UUID id);

	public void unlink(TopicTopicLink topicTopicLink);

	public List<TopicTopicLink> getTopicsLinkedToTopicByTopicCategory(Topic topic, String categoryId);

	/**
	 * Count partner of the paged query above. The category ids are Strings here too.
	 */
	public int countAllLinkedToTopicAndTopicCategoryIn(Topic topic, List<String> topicCategoryIds);

	public void save(TopicTopicLink topicTopicLink);

	public List<TopicTopicLink> getExistingLinkedTopic(UUID fromTopicId, UUID topicId);

	/**
	 * These two differ only in which side of a link the topic is matched on. Both take the
	 * category id as a String, not a UUID.
	 */
	public List<TopicTopicLink> getTopicsLinkedToTopicByLinkerIdAndTopicCategory(Topic topic, String categoryId);

	public List<TopicTopicLink> getTopicsLinkedToTopicByLinkedIdAndTopicCategory(Topic topic, String categoryId);

}
