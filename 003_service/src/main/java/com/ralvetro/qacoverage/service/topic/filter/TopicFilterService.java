/*
 * Declares how saved topic filters are stored and listed within a project and topic category. The
 * lists are the connected user's private filters, the project's public filters, the user's visible
 * filters, and a merged list of public and private filters.
 */
package com.ralvetro.qacoverage.service.topic.filter;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.filter.entity.TopicFilter;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface TopicFilterService {

    TopicFilter getById(UUID id);

    TopicFilter save(TopicFilter topicFilter);

    void delete(TopicFilter topicFilter);

    List<TopicFilter> getPrivateFiltersByProjectAndUserAndCategory(Project project, User connectedUser, TopicCategory topicCategory);

    List<TopicFilter> getPublicFiltersByProjectAndCategory(Project project, User connectedUser, TopicCategory topicCategory);

    List<TopicFilter> getVisibleFiltersByProjectAndUserAndCategory(Project project, User connectedUser, TopicCategory topicCategory);

    /**
     * Combines the project's public filters with the connected user's private ones, in
     * creation-time order.
     */
    List<TopicFilter> getAllFiltersByProjectAndUserAndCategory(Project project, User connectedUser, TopicCategory topicCategory);

}
