/*
 * Builds, stores and reads the column layout of each user's topic list for a project and topic
 * category. Both default builders start with the topic key column at order 1. One of four
 * category-specific generators then appends title fields from the category's visible screens, a
 * created-by column and status fields, each numbered from a rising order counter. Three of the
 * generators also add linked-item columns gated by the user's privileges and the project's Jira or
 * Azure DevOps connections. generateDefaultListView persists that layout. getTopicsListViewColumns
 * returns a stored layout sorted by order or, when none exists, builds the same default in memory
 * without saving it. Under an on-premise license, category names are handled in a form hashed with
 * the machine id.
 */
package com.ralvetro.qacoverage.service.topic.list.view;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.DefaultTopicFields;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicFieldTypeRepository;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListView;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.list.view.repository.TopicListViewColumnRepository;
import com.ralvetro.qacoverage.persistence.topic.list.view.repository.TopicListViewRepository;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.field.TopicDefaultFieldService;
import com.ralvetro.qacoverage.service.topic.screen.TopicScreenService;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose only fields are the injected collaborators below.
 */
@Service
public class TopicListViewServiceImpl implements TopicListViewService {

	@Autowired
	private TopicDefaultFieldService topicDefaultFieldService;
	
	@Autowired
	private TopicScreenService topicScreenService;
	
	/**
	 * Used inside the screen loops to fetch the TITLE_FIELD and STATUS_LIST field types by name,
	 * once per screen and type.
	 */
	@Autowired
	private TopicFieldTypeRepository topicFieldTypeRepository;
	
	@Autowired
	private TopicListViewRepository topicListViewRepository;
	
	@Autowired
	private TopicListViewColumnRepository topicListViewColumnRepository;

	/**
	 * Only used to read the caller's role in the project when the caller is not a super
	 * administrator.
	 */
	@Autowired
	private ProjectService projectService;
	
	@Override
	public void generateDefaultListView(User user, Project project, TopicCategory topicCategory, String licenseType, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		List<TopicListViewColumn> listViewColumns = new ArrayList<>();
		// Order 1 belongs to the topic key column, and each generator counts upward from this
		// value.
		int order = 1;
		listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.TOPIC_KEY.name()).getId(), order, true));
		// Stays null for super administrators. The generators test isSuperAdministrator first, so
		// a null role is never passed to the privilege check.
		UserProjectRole projectRole = null;
		if (!user.isSuperAdministrator()) {
			// The role comes from the user's assignment to this project and later decides which
			// linked-item columns appear.
			projectRole = projectService.getAssignedUserByProjectAndUser(project.getId(), user.getId()).getUserProjectRole();
		}

		// On-premise category names are stored hashed with the machine id
		String topicCategoryName = topicCategory.getName();
		// Each enum name is hashed with the machine id and compared to the stored name. On a match
		// the plain name replaces it; for example, a stored value equal to sha1Encode("BACKLOG",
		// machineId) becomes "BACKLOG". Without a match the stored name is kept unchanged.
		if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
			for (TopicCategories category : TopicCategories.values()) {
				if (topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), machineId))) {
					topicCategoryName = category.name();
				}
			}
		}
		// valueOf needs an exact enum constant name, so a name that neither is one nor decodes
		// from a hash throws IllegalArgumentException and nothing is saved.
		switch (TopicCategories.valueOf(topicCategoryName)) {
		case TEST_RUN:
			// The generators get the stored category name rather than the decoded one, since they
			// use it to find the category in the project's menu schema.
			listViewColumns = generateTestRunDefaultListView(project, order, listViewColumns, topicCategory.getName());
			save(new TopicListView(user, project, topicCategory, listViewColumns));
			break;
		case BACKLOG:
			listViewColumns = generateBacklogDefaultListView(project, order, listViewColumns, user, projectRole, topicCategory.getName());
			save(new TopicListView(user, project, topicCategory, listViewColumns));
			break;
		case REQUIREMENT:
			listViewColumns = generateRequirementDefaultListView(project, order, listViewColumns, user, projectRole, topicCategory.getName());
			save(new TopicListView(user, project, topicCategory, listViewColumns));
			break;
		case TEST_CASE:
			listViewColumns = generateTestCaseDefaultListView(project, order, listViewColumns, user, projectRole, topicCategory.getName());
			save(new TopicListView(user, project, topicCategory, listViewColumns));
			break;
		// Any other category builds no layout and saves nothing.
		default:
			break;
		}
	}

	/**
	 * Requirement layout, in this order: title fields, created-by, status fields, then linked test
	 * case and linked ticket when the user may manage or view test cases or backlog, then Jira and
	 * Azure DevOps link columns when the project has those connections.
	 */
	@Override
	public List<TopicListViewColumn> generateRequirementDefaultListView(Project project, int order, List<TopicListViewColumn> listViewColumns, User user, UserProjectRole projectRole, String categoryName) {
		// The sets give a field shared by several screens a single column. HashSet iteration order
		// is unspecified, so when there are several title or status fields their relative order is
		// not fixed.
		Set<UUID> titleFields = new HashSet<>();
		Set<UUID> statusFields = new HashSet<>();

		// The counter is raised once before any column is added, so with order 1 on entry the
		// first title column gets order 3.
		order++;
		project.getProjectMenuSchema().getProjectMenuTopicCategory(categoryName).getVisibleProjectMenuTopicCategoryScreens().forEach(screen -> {
			// Screens whose topic type category name contains SUB_ are skipped. Every other
			// visible screen contributes its title field and its status-list field.
			if (!screen.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_")) {
				titleFields.add(topicScreenService.getTopicFieldByTopicFieldTypeAndScreenId(topicFieldTypeRepository.findByName(TopicFieldTypes.TITLE_FIELD.name()), screen.getTopicTypeScreen().getTopicScreen().getId()).getTopicField().getId());
				statusFields.add(topicScreenService.getTopicFieldByTopicFieldTypeAndScreenId(topicFieldTypeRepository.findByName(TopicFieldTypes.STATUS_LIST.name()), screen.getTopicTypeScreen().getTopicScreen().getId()).getTopicField().getId());
			}
		});

		// Example with one title field, one status field, no privileges, no connections and order
		// 1 on entry: title gets 3, created-by 4, status 5.
		for (UUID fieldId : titleFields) {
			order++;
			listViewColumns.add(new TopicListViewColumn(fieldId, order, false));
		}
		order++;
		listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.CREATED_BY.name()).getId(), order, true));
		for (UUID fieldId : statusFields) {
			order++;
			listViewColumns.add(new TopicListViewColumn(fieldId, order, false));
		}
		// The super-administrator test comes first, so checkUserProjectAccessAuthorization, which
		// calls methods on the role, is never reached with the null role a super administrator
		// has.
		if (user.isSuperAdministrator() || checkUserProjectAccessAuthorization(user,projectRole, Arrays.asList("MANAGE_TEST_CASE","VIEW_TEST_CASE"))) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_TEST_CASE.name()).getId(), order, true));
		}
		if (user.isSuperAdministrator() || checkUserProjectAccessAuthorization(user,projectRole, Arrays.asList("MANAGE_BACKLOG","VIEW_BACKLOG"))) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_TICKET.name()).getId(), order, true));
		}
		// Connection columns depend only on the project, not on the user's privileges.
		if (project.getJiraConnectionProject() != null) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_JIRA.name()).getId(), order, true));
		}
		if (project.getAzureConnectionProject() != null) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_AZURE_DEVOPS.name()).getId(), order, true));
		}

		return listViewColumns;
	}

	/**
	 * Grants access when any privilege name of the role appears in option, or when the role is
	 * named ROLE_OWNER, compared ignoring case. The role must be non-null, because both tests read
	 * from it.
	 */
	public static boolean checkUserProjectAccessAuthorization(User connectedUser,UserProjectRole userProjectRole,Collection<String> option) {
		return userProjectRole.getProjectPrivilegesStr().stream().filter(p -> option.contains(p)).count()>0 ||  userProjectRole.getName().equalsIgnoreCase("ROLE_OWNER");
	}

	/**
	 * Same shape as the requirement layout. The gated columns here are linked requirement, which
	 * needs a requirement privilege, and linked ticket, which needs a backlog privilege.
	 */
	@Override
	public List<TopicListViewColumn> generateTestCaseDefaultListView(Project project, int order, List<TopicListViewColumn> listViewColumns, User user, UserProjectRole projectRole, String categoryName) {
		Set<UUID> titleFields = new HashSet<>();
		Set<UUID> statusFields = new HashSet<>();

		// As in the requirement layout, this early bump means the first title column gets order
		// plus two, so with order 1 on entry it gets 3.
		order++;
		project.getProjectMenuSchema().getProjectMenuTopicCategory(categoryName).getVisibleProjectMenuTopicCategoryScreens().forEach(screen -> {
			if (!screen.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_")) {
				titleFields.add(topicScreenService.getTopicFieldByTopicFieldTypeAndScreenId(topicFieldTypeRepository.findByName(TopicFieldTypes.TITLE_FIELD.name()), screen.getTopicTypeScreen().getTopicScreen().getId()).getTopicField().getId());
				statusFields.add(topicScreenService.getTopicFieldByTopicFieldTypeAndScreenId(topicFieldTypeRepository.findByName(TopicFieldTypes.STATUS_LIST.name()), screen.getTopicTypeScreen().getTopicScreen().getId()).getTopicField().getId());
			}
		});

		for (UUID fieldId : titleFields) {
			order++;
			listViewColumns.add(new TopicListViewColumn(fieldId, order, false));
		}
		order++;
		listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.CREATED_BY.name()).getId(), order, true));
		for (UUID fieldId : statusFields) {
			order++;
			listViewColumns.add(new TopicListViewColumn(fieldId, order, false));
		}
		if (user.isSuperAdministrator() || checkUserProjectAccessAuthorization(user,projectRole, Arrays.asList("MANAGE_REQUIREMENT","VIEW_REQUIREMENT"))) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_REQUIREMENT.name()).getId(), order, true));
		}
		if (user.isSuperAdministrator() || checkUserProjectAccessAuthorization(user,projectRole, Arrays.asList("MANAGE_BACKLOG","VIEW_BACKLOG"))) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_TICKET.name()).getId(), order, true));
		}
		if (project.getJiraConnectionProject() != null) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_JIRA.name()).getId(), order, true));
		}
		if (project.getAzureConnectionProject() != null) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_AZURE_DEVOPS.name()).getId(), order, true));
		}

		return listViewColumns;
	}

	/**
	 * Backlog layout, whose gated columns are linked test case and linked requirement. The counter
	 * is not raised before the loop, so with order 1 on entry the first title column gets 2.
	 */
	@Override
	public List<TopicListViewColumn> generateBacklogDefaultListView(Project project, int order, List<TopicListViewColumn> listViewColumns, User user, UserProjectRole projectRole, String categoryName) {
		Set<UUID> titleFields = new HashSet<>();
		Set<UUID> statusFields = new HashSet<>();

		project.getProjectMenuSchema().getProjectMenuTopicCategory(categoryName).getVisibleProjectMenuTopicCategoryScreens().forEach(screen -> {
			if (!screen.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_")) {
				titleFields.add(topicScreenService.getTopicFieldByTopicFieldTypeAndScreenId(topicFieldTypeRepository.findByName(TopicFieldTypes.TITLE_FIELD.name()), screen.getTopicTypeScreen().getTopicScreen().getId()).getTopicField().getId());
				statusFields.add(topicScreenService.getTopicFieldByTopicFieldTypeAndScreenId(topicFieldTypeRepository.findByName(TopicFieldTypes.STATUS_LIST.name()), screen.getTopicTypeScreen().getTopicScreen().getId()).getTopicField().getId());
			}
		});

		for (UUID fieldId : titleFields) {
			order++;
			listViewColumns.add(new TopicListViewColumn(fieldId, order, false));
		}
		order++;
		listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.CREATED_BY.name()).getId(), order, true));
		for (UUID fieldId : statusFields) {
			order++;
			listViewColumns.add(new TopicListViewColumn(fieldId, order, false));
		}
		if (user.isSuperAdministrator() || checkUserProjectAccessAuthorization(user,projectRole, Arrays.asList("MANAGE_TEST_CASE","VIEW_TEST_CASE"))) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_TEST_CASE.name()).getId(), order, true));
		}
		if (user.isSuperAdministrator() || checkUserProjectAccessAuthorization(user,projectRole, Arrays.asList("MANAGE_REQUIREMENT","VIEW_REQUIREMENT"))) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_REQUIREMENT.name()).getId(), order, true));
		}
		if (project.getJiraConnectionProject() != null) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_JIRA.name()).getId(), order, true));
		}
		if (project.getAzureConnectionProject() != null) {
			order++;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.LINKED_AZURE_DEVOPS.name()).getId(), order, true));
		}

		return listViewColumns;
	}
	
	/**
	 * Test run layout takes no user or role. It adds no privilege-gated or connection columns and
	 * places a metrics column right after created-by. Example with order 1 on entry, one title and
	 * one status field: title 2, created-by 3, metrics 4, status 5.
	 */
	@Override
	public List<TopicListViewColumn> generateTestRunDefaultListView(Project project, int order, List<TopicListViewColumn> listViewColumns, String categoryName) {
		Set<UUID> titleFields = new HashSet<>();
		Set<UUID> statusFields = new HashSet<>();

		project.getProjectMenuSchema().getProjectMenuTopicCategory(categoryName).getVisibleProjectMenuTopicCategoryScreens().forEach(screen -> {
			if (!screen.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_")) {
				titleFields.add(topicScreenService.getTopicFieldByTopicFieldTypeAndScreenId(topicFieldTypeRepository.findByName(TopicFieldTypes.TITLE_FIELD.name()), screen.getTopicTypeScreen().getTopicScreen().getId()).getTopicField().getId());
				statusFields.add(topicScreenService.getTopicFieldByTopicFieldTypeAndScreenId(topicFieldTypeRepository.findByName(TopicFieldTypes.STATUS_LIST.name()), screen.getTopicTypeScreen().getTopicScreen().getId()).getTopicField().getId());
			}
		});

		for (UUID fieldId : titleFields) {
			order++;
			listViewColumns.add(new TopicListViewColumn(fieldId, order, false));
		}
		order++;
		listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.CREATED_BY.name()).getId(), order, true));
		order++;
		listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.METRICS.name()).getId(), order, true));
		for (UUID fieldId : statusFields) {
			order++;
			listViewColumns.add(new TopicListViewColumn(fieldId, order, false));
		}

		return listViewColumns;
	}

	@Override
	public void save(TopicListView topicListView) {
		// Hands the view straight to the repository, with no validation or merging here.
		topicListViewRepository.save(topicListView);
	}

	@Override
	public void deleteTopicListView(User connectedUser, Project project, TopicCategory topicCategory) {
		// Looks the view up by category id. A missing view makes this a no-op rather than an
		// error.
		TopicListView listView = topicListViewRepository.findByUserIdAndProjectIdAndTopicCategoryId(connectedUser.getId(), project.getId(), topicCategory.getId());
		if (listView != null) {
			topicListViewRepository.delete(listView);
		}
	}

	@Override
	public TopicListView getTopicsListView(User connectedUser, String topicCategory, Project project) {
		// The category name is passed through unchanged, with no on-premise hashing, so it must
		// already be in the form it is stored.
		return topicListViewRepository.findByUserIdAndProjectIdAndTopicCategoryName(connectedUser.getId(), project.getId(), topicCategory);
	}

	@Override
	public List<TopicListViewColumn> getTopicsListViewColumns(User connectedUser, String topicCategory, Project project, String licenseType, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// The plain name is kept for the enum switch. The possibly hashed name is used for the
		// repository lookup and handed to the generators.
		String topicCategoryName = topicCategory;
		if (licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
			topicCategory = LicenseValuesCryptor.sha1Encode(topicCategory, machineId);
		}

		TopicListView listView = topicListViewRepository.findByUserIdAndProjectIdAndTopicCategoryName(connectedUser.getId(), project.getId(), topicCategory);
		// Both branches return a new list sorted ascending by each column's order value.
		Comparator<TopicListViewColumn> ascendingComparator = Comparator.comparing(TopicListViewColumn::getOrder);
		if (listView != null) {
			return listView.getTopicListViewColumns().stream().sorted(ascendingComparator).collect(Collectors.toList());
		} else {
			// With no stored view, the default layout is built as in generateDefaultListView but
			// only returned, never persisted. Each call therefore rebuilds it until a view is
			// saved.
			List<TopicListViewColumn> listViewColumns = new ArrayList<>();
			int order = 1;
			listViewColumns.add(new TopicListViewColumn(topicDefaultFieldService.getByName(DefaultTopicFields.TOPIC_KEY.name()).getId(), order, true));
			UserProjectRole projectRole = null;
			if (!connectedUser.isSuperAdministrator()) {
				projectRole = projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()).getUserProjectRole();
			}
			// toUpperCase lets a lowercase category name match here, unlike in
			// generateDefaultListView. An unknown name still throws IllegalArgumentException.
			switch (TopicCategories.valueOf(topicCategoryName.toUpperCase())) {
			case TEST_RUN:
				return generateTestRunDefaultListView(project, order, listViewColumns, topicCategory).stream().sorted(ascendingComparator).collect(Collectors.toList());
			case BACKLOG:
				return generateBacklogDefaultListView(project, order, listViewColumns, connectedUser, projectRole, topicCategory).stream().sorted(ascendingComparator).collect(Collectors.toList());
			case REQUIREMENT:
				return generateRequirementDefaultListView(project, order, listViewColumns, connectedUser, projectRole, topicCategory).stream().sorted(ascendingComparator).collect(Collectors.toList());
			case TEST_CASE:
				return generateTestCaseDefaultListView(project, order, listViewColumns, connectedUser, projectRole, topicCategory).stream().sorted(ascendingComparator).collect(Collectors.toList());
			default:
				// Any other category gets only the topic key column.
				return listViewColumns.stream().sorted(ascendingComparator).collect(Collectors.toList());
			}
		}
	}

	@Override
	public List<TopicListViewColumn> getByTopicFieldIdAndProjectIn(TopicField topicField, Set<UUID> projectUsingField) {
		// Matches on the field id and on the owning view's project id being in the given set.
		return topicListViewColumnRepository.findAllByTopicFieldIdAndTopicListViewProjectIdIn(topicField.getId(), projectUsingField);
	}

}
