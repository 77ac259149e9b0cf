/*
 * Implements topic filter storage on top of TopicFilterRepository. A lookup by id returns null
 * when no filter has that id. Every list query is scoped by project id and topic category id. The
 * private and visible lists are further limited to filters owned by the connected user. The merged
 * list joins the public query with the user's private query and sorts the result again by
 * createdAt.
 */
package com.ralvetro.qacoverage.service.topic.filter;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.filter.entity.TopicFilter;
import com.ralvetro.qacoverage.persistence.topic.filter.repository.TopicFilterRepository;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopicFilterServiceImpl implements TopicFilterService {

    @Autowired
    private TopicFilterRepository topicFilterRepository;

    @Override
    public TopicFilter getById(UUID id) {
        // Null, not an exception, when no filter has this id.
        return topicFilterRepository.findById(id).orElse(null);
    }

    @Override
    public TopicFilter save(TopicFilter topicFilter) {
        return topicFilterRepository.save(topicFilter);
    }

    @Override
    public void delete(TopicFilter topicFilter) {
        topicFilterRepository.delete(topicFilter);
    }

    @Override
    public List<TopicFilter> getPrivateFiltersByProjectAndUserAndCategory(Project project, User connectedUser, TopicCategory topicCategory) {
        // The owner id together with isPublic false keeps only the connected user's own private
        // filters. Private filters owned by other users are never returned.
        return topicFilterRepository.findAllByOwnerIdAndProjectIdAndTopicCategoryIdAndIsPublicOrderByCreatedAt(connectedUser.getId(), project.getId(), topicCategory.getId(), false);
    }

    @Override
    public List<TopicFilter> getPublicFiltersByProjectAndCategory(Project project, User connectedUser, TopicCategory topicCategory) {
        // Returns every public filter of the project and category, whoever owns it.
        return topicFilterRepository.findAllByProjectIdAndTopicCategoryIdAndIsPublicOrderByCreatedAt(project.getId(), topicCategory.getId(), true);
    }

    @Override
    public List<TopicFilter> getVisibleFiltersByProjectAndUserAndCategory(Project project, User connectedUser, TopicCategory topicCategory) {
        // Selects on the visible flag and the owner only, so it returns the user's visible filters
        // whether they are public or private.
        return topicFilterRepository.findAllByOwnerIdAndProjectIdAndTopicCategoryIdAndIsVisibleOrderByCreatedAt(connectedUser.getId(), project.getId(), topicCategory.getId(), true);
    }

    @Override
    public List<TopicFilter> getAllFiltersByProjectAndUserAndCategory(Project project, User connectedUser, TopicCategory topicCategory) {
        // Each repository list is already in order, but joining them puts every public filter
        // before every private one. This comparator restores a single creation-time order. For
        // example, public filters at 10:00 and 12:00 and a private one at 11:00 end up as 10:00,
        // 11:00, 12:00.
        Comparator<TopicFilter> orderBy = Comparator.comparing(AbstractEntity::getCreatedAt);

        // This list is changed by addAll and sort, so the list the repository returns must be
        // modifiable. No filter appears twice, because the two queries ask for opposite isPublic
        // values.
        List<TopicFilter> filters = topicFilterRepository.findAllByProjectIdAndTopicCategoryIdAndIsPublicOrderByCreatedAt(project.getId(), topicCategory.getId(), true);

        filters.addAll(topicFilterRepository.findAllByOwnerIdAndProjectIdAndTopicCategoryIdAndIsPublicOrderByCreatedAt(connectedUser.getId(), project.getId(), topicCategory.getId(), false));
        // List.sort is stable, so filters with equal createdAt keep their order, with public
        // filters first. A null createdAt would make the comparator throw.
        filters.sort(orderBy);
        return filters;
    }

}
