/*
 * Declares how the TopicOrder for one user, topic category and project is fetched, and how an
 * order is saved.
 */
package com.ralvetro.qacoverage.service.topic;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;
import com.ralvetro.qacoverage.persistence.user.entity.User;

public interface TopicOrderService {
	
	public TopicOrder getByUserAndCategoryAndProject(User connectedUser, TopicCategory topicCategory, Project project);
	public TopicOrder save(TopicOrder topicOrder);

}
