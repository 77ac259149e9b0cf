/*
 * Contract for finding TopicCategory entities by name or id, saving one, and listing every
 * category whose id is outside a given list.
 */
package com.ralvetro.qacoverage.service.topic.category;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;

import java.util.List;
import java.util.UUID;

public interface TopicCategoryService {
	TopicCategory getTopicCategoryByName(String topicCategoryName);
	TopicCategory saveTopicCategory(TopicCategory topicCategory);
	TopicCategory getTopicCategoryById(UUID categoryId);
	List<TopicCategory> getTopicCategoriesNotIn(List<UUID> ids);
}
