/*
 * Declares how topics are linked to each other through TopicTopicLink records of a TopicLinkType,
 * and how those links are listed by category, paged, counted, found, saved and removed.
 */
package com.ralvetro.qacoverage.service.topic;

import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicTopicLink;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;

import java.util.List;
import java.util.UUID;

public interface TopicTraceabilityService {

	public List<TopicTopicLink> getTopicsLinkedToTopicAndTopicCategoryInPerPage(int pageIndex, int limit, Topic topic, List<String> projectTopicCategories);

	/**
	 * Returns a TopicTopicLink, whereas save below returns nothing.
	 */
	public TopicTopicLink linkTopic(Topic fromTopic, Topic toTopic, TopicLinkType topicLinkType);

	public TopicTopicLink getById(UUID id);

	/**
	 * Takes the link entity, which getById can supply from a UUID.
	 */
	public void unlink(TopicTopicLink topicTopicLink);

	public List<TopicTopicLink> getTopicsLinkedToTopicByTopicCategory(Topic topic, String categoryName);

	/**
	 * Count partner of the paged query above.
	 */
	public int countAllLinkedToTopicAndTopicCategoryIn(Topic topic, List<String> projectTopicCategories);

	public void save(TopicTopicLink topicTopicLink);

	/**
	 * Takes the linker id first and the linked id second, both UUIDs, and returns a list rather
	 * than a single link.
	 */
	public List<TopicTopicLink> getExistingLinkedTopic(UUID topicLinkerId, UUID topicLinkedId);

	/**
	 * These two differ only in which side of a link the topic is matched on.
	 */
	public List<TopicTopicLink> getTopicsLinkedToTopicByLinkerIdAndTopicCategory(Topic topic, String categoryName);

	public List<TopicTopicLink> getTopicsLinkedToTopicByLinkedIdAndTopicCategory(Topic topic, String categoryName);

}
