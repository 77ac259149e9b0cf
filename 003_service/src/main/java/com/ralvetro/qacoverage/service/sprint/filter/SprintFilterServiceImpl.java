/*
 * Implements the sprint filter operations by delegating to three repositories: one for filters,
 * one for their user entries and one for their topic-type entries. Both list methods follow one
 * visibility rule: a user sees the filters they own plus the public filters of other owners in the
 * same project, each group ordered by creation time. The id lookups turn an absent row into null,
 * so callers test for null rather than an empty Optional.
 */
package com.ralvetro.qacoverage.service.sprint.filter;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilter;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterTopicType;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterUser;
import com.ralvetro.qacoverage.persistence.sprint.repository.SprintFilterRepository;
import com.ralvetro.qacoverage.persistence.sprint.repository.SprintFilterTopicTypeRepository;
import com.ralvetro.qacoverage.persistence.sprint.repository.SprintFilterUserRepository;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SprintFilterServiceImpl implements SprintFilterService {
	@Autowired
	private SprintFilterRepository sprintFilterRepository;
	@Autowired
	private SprintFilterUserRepository sprintFilterUserRepository;
	@Autowired
	private SprintFilterTopicTypeRepository sprintFilterTopicTypeRepository;

	@Override
	public List<SprintFilter> getAllByProjectAndUser(Project project, User connectedUser) {
		// The user's own filters come first, oldest first, copied into a new ArrayList so the
		// second query's rows can be appended.
		List<SprintFilter> filters = new ArrayList<>(sprintFilterRepository.findByProjectIdAndOwnerIdOrderByCreatedAt(project.getId(), connectedUser.getId()));
		// The public filters of other owners follow; the OwnerIdNot condition keeps a user's own
		// public filter from appearing twice.
		filters.addAll(sprintFilterRepository.findByProjectIdAndIsPublicAndOwnerIdNotOrderByCreatedAt(project.getId(), true, connectedUser.getId()));
		return filters;
	}

	@Override
	public SprintFilter save(SprintFilter sprintFilter) {
		return sprintFilterRepository.save(sprintFilter);
	}

	@Override
	public SprintFilter getById(UUID id) {
		return sprintFilterRepository.findById(id).orElse(null);
	}

	@Override
	public void delete(SprintFilter sprintFilter) {
		sprintFilterRepository.delete(sprintFilter);
	}

	@Override
	public SprintFilterUser getSprintFilterUserById(UUID id) {
		return sprintFilterUserRepository.findById(id).orElse(null);
	}

	@Override
	public void deleteSprintFilterUser(SprintFilterUser sprintFilterUser) {
		sprintFilterUserRepository.delete(sprintFilterUser);
	}

	@Override
	public SprintFilterTopicType getSprintFilterTopicTypeById(UUID id) {
		return sprintFilterTopicTypeRepository.findById(id).orElse(null);
	}

	@Override
	public void deleteSprintFilterTopicType(SprintFilterTopicType sprintFilterTopicType) {
		sprintFilterTopicTypeRepository.delete(sprintFilterTopicType);
	}

	@Override
	public List<SprintFilter> getAllByProjectAndUserAndFilter(Project project, User connectedUser, String filterStr) {
		// Any casing of "private", such as "Private", returns only the user's own filters; every
		// other value, an empty string included, returns other owners' public filters. filterStr
		// must not be null, since equalsIgnoreCase is called on it.
		if (filterStr.equalsIgnoreCase("private"))
			return sprintFilterRepository.findByProjectIdAndOwnerIdOrderByCreatedAt(
			          project.getId(), connectedUser.getId());
		else
			return sprintFilterRepository.findByProjectIdAndIsPublicAndOwnerIdNotOrderByCreatedAt(
			          project.getId(), true, connectedUser.getId());
	}
}
