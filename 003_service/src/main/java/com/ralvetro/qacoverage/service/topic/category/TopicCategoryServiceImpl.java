/*
 * Implements TopicCategoryService by passing each call to TopicCategoryRepository. A lookup by id
 * that finds nothing returns null.
 */
package com.ralvetro.qacoverage.service.topic.category;

import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicCategoryRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopicCategoryServiceImpl implements TopicCategoryService {

	@Autowired
	private TopicCategoryRepository topicCategoryRepository;

	@Override
	public TopicCategory getTopicCategoryByName(String topicCategoryName) {
		return topicCategoryRepository.findByName(topicCategoryName);
	}

	@Override
	public TopicCategory saveTopicCategory(TopicCategory topicCategory) {
		return topicCategoryRepository.save(topicCategory);
	}

	@Override
	public TopicCategory getTopicCategoryById(UUID categoryId) {
		return topicCategoryRepository.findById(categoryId).orElse(null);
	}

	@Override
	public List<TopicCategory> getTopicCategoriesNotIn(List<UUID> ids) {
		// An empty ids list goes to findAll, so findAllByIdNotIn never receives an empty list and
		// every category is returned. A null list throws NullPointerException here.
		return ids.isEmpty() ? topicCategoryRepository.findAll() : topicCategoryRepository.findAllByIdNotIn(ids);
	}
}
