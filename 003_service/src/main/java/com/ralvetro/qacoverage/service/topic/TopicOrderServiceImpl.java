/*
 * A Spring service that looks up a user's TopicOrder for a category and project by their ids
 * through TopicOrderRepository, and passes saves straight to it.
 */
package com.ralvetro.qacoverage.service.topic;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicOrderRepository;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopicOrderServiceImpl implements TopicOrderService {

	@Autowired
	private TopicOrderRepository  topicOrderRepository;
	
	@Override
	public TopicOrder getByUserAndCategoryAndProject(User connectedUser, TopicCategory topicCategory,
			Project project) {
		// Calls getId on all three arguments, so a null user, category or project throws
		// NullPointerException; the repository takes the ids in the order owner, project,
		// category, not in this method's parameter order.
		return this.topicOrderRepository.findByOwnerIdAndProjectIdAndTopicCategoryId(connectedUser.getId(), project.getId(), topicCategory.getId());
	}

	@Override
	public TopicOrder save(TopicOrder topicOrder) {
		return this.topicOrderRepository.save(topicOrder);
	}

}
