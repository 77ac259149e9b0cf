/*
 * Implements the project service on Spring Data JPA repositories. It lists, counts and pages the
 * projects a user can see within an account, tracks recently used projects and recently selected
 * project members, manages project media, generates project keys and deletes a project with its
 * dependents. Listing methods branch on the caller: super administrators query Project rows scoped
 * by account, while everyone else queries ProjectUser assignment rows filtered by user and
 * account, then maps each row to its project. Deletion removes dependent records through the
 * topic, sprint, gadget and folder services and several repositories before deleting the project
 * row itself. Key generation builds a short key from the name and keeps adding random digits until
 * no project in the account uses it.
 */
package com.ralvetro.qacoverage.service.project;

import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.gadget.entity.Gadget;
import com.ralvetro.qacoverage.persistence.integration.azure.repository.AzureDevopsConnectionProjectRepository;
import com.ralvetro.qacoverage.persistence.integration.jira.repository.JiraConnectionProjectRepository;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectMedia;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.project.entity.RecentSelectedProjectUser;
import com.ralvetro.qacoverage.persistence.project.entity.RecentUsedProject;
import com.ralvetro.qacoverage.persistence.project.repository.ProjectMediaRepository;
import com.ralvetro.qacoverage.persistence.project.repository.ProjectRepository;
import com.ralvetro.qacoverage.persistence.project.repository.ProjectUserRepository;
import com.ralvetro.qacoverage.persistence.project.repository.RecentSelectedProjectUserRepository;
import com.ralvetro.qacoverage.persistence.project.repository.RecentUsedProjectRepository;
import com.ralvetro.qacoverage.persistence.project.specification.ProjectSpecification;
import com.ralvetro.qacoverage.persistence.project.specification.ProjectUserSpecification;
import com.ralvetro.qacoverage.persistence.project.specification.RecentUsedProjectSpecification;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilter;
import com.ralvetro.qacoverage.persistence.sprint.repository.SprintFilterRepository;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListView;
import com.ralvetro.qacoverage.persistence.topic.list.view.repository.TopicListViewRepository;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.gadget.GadgetService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Spring-managed singleton, so every caller shares the injected repositories and services below
 * and the class keeps no per-request state.
 */
@Service
public class ProjectServiceImpl implements ProjectService {

    @Autowired
    private RecentUsedProjectRepository recentUsedProjectRepository;
    @Autowired
    private RecentSelectedProjectUserRepository recentSelectedProjectUserRepository;
    @Autowired
    private ProjectRepository projectRepository;

    @Autowired
    private AvatarService avatarService;

    @Autowired
    private ProjectUserRepository projectUserRepository;

    @Autowired
    private ProjectMediaRepository projectMediaRepository;

    @Autowired
    private TopicListViewRepository topicListViewRepository;

    @Autowired
    private TopicFolderService topicFolderService;

    /**
     * Injected as a lazy proxy, so the real TopicService bean is resolved on first call rather
     * than while this bean is being built.
     */
    @Lazy
    @Autowired
    private TopicService topicService;

    @Autowired
    private SprintFilterRepository sprintFilterRepository;

    /**
     * The two connection repositories are used only by delete, to remove a project's Jira or Azure
     * DevOps connection record.
     */
    @Autowired
    AzureDevopsConnectionProjectRepository azureDevopsConnectionProjectRepository;
    @Autowired
    JiraConnectionProjectRepository jiraConnectionProjectRepository;


    @Autowired
    private SprintService sprintService;

    @Autowired
    private GadgetService gadgetService;

    @Override
    public List<Project> getAllPerPageAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName) {
        // Pages are zero-based and newest-first; for example page 2 with limit 10 covers rows 20
        // to 29. PageRequest.of throws IllegalArgumentException for a negative page or a limit
        // below 1.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));

        // Super administrators see every project in the account, so their query runs on Project
        // directly with no user membership criterion.
        if (connectedUser.isSuperAdministrator()) {
            ProjectSpecification specLikeName = new ProjectSpecification(new SearchCriteria("name", "like", search));
            ProjectSpecification specEqualAccount = new ProjectSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
            ProjectSpecification specLikeProjectKey = new ProjectSpecification(new SearchCriteria("projectKey", "like", search));
            ProjectSpecification specLikeMenuName = new ProjectSpecification(new SearchCriteria("likeMenuName", "likeMenuName", search));

            // The created-by criterion is the AND of two criteria, so it matches only when both
            // do; it then joins the name, key and menu alternatives as one more OR branch.
            Specification<Project> specLikeCreatedBy = new ProjectSpecification(new SearchCriteria("specLikeCreatedBy1", "specLikeCreatedBy1", search))
                    .and(new ProjectSpecification(new SearchCriteria("specLikeCreatedBy3", "specLikeCreatedBy3", search)));

            // Resulting filter is account AND (name OR key OR menu OR created-by), so the keyword
            // never widens results beyond the account.
            return projectRepository.findAll(Specification.where(specEqualAccount.and(specLikeName.or(specLikeProjectKey).or(specLikeMenuName).or(specLikeCreatedBy))),
                    pagingResult).getContent();
        }
        // Criteria keys differ from the Project branch (likeProjectName, likeProjectKey) because
        // these specifications are evaluated against ProjectUser rows, not Project rows.
        ProjectUserSpecification specLikeName = new ProjectUserSpecification(new SearchCriteria("likeProjectName", "likeProjectName", search));
        ProjectUserSpecification specEqualUser = new ProjectUserSpecification(new SearchCriteria("equalUser", "equalUser", connectedUser.getId()));
        ProjectUserSpecification specEqualAccount = new ProjectUserSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
        ProjectUserSpecification specLikeProjectKey = new ProjectUserSpecification(new SearchCriteria("likeProjectKey", "likeProjectKey", search));
        ProjectUserSpecification specLikeMenuName = new ProjectUserSpecification(new SearchCriteria("likeMenuName", "likeMenuName", search));
        Specification<ProjectUser> specLikeCreatedBy = new ProjectUserSpecification(new SearchCriteria("specLikeCreatedBy1", "specLikeCreatedBy1", search))
                .and(new ProjectUserSpecification(new SearchCriteria("specLikeCreatedBy3", "specLikeCreatedBy3", search)));

        // Here the "createdAt" sort is resolved on ProjectUser, so order follows the assignment
        // rows; each page holds at most limit assignments, each mapped to its project.
        return projectUserRepository.findAll(Specification.where(specEqualUser.and(specEqualAccount).and(specLikeName.or(specLikeProjectKey).or(specLikeMenuName).or(specLikeCreatedBy))),
                pagingResult).getContent().stream().map(ProjectUser::getProject).collect(Collectors.toList());
    }

    @Override
    public int countAllByKeyword(String search, User connectedUser, String accountName) {
        if (connectedUser.isSuperAdministrator()) {
            ProjectSpecification specLikeName = new ProjectSpecification(new SearchCriteria("name", "like", search));
            ProjectSpecification specEqualAccount = new ProjectSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
            ProjectSpecification specLikeProjectKey = new ProjectSpecification(new SearchCriteria("projectKey", "like", search));
            ProjectSpecification specLikeMenuName = new ProjectSpecification(new SearchCriteria("likeMenuName", "likeMenuName", search));

            Specification<Project> specLikeCreatedBy = new ProjectSpecification(new SearchCriteria("specLikeCreatedBy1", "specLikeCreatedBy1", search))
                    .and(new ProjectSpecification(new SearchCriteria("specLikeCreatedBy3", "specLikeCreatedBy3", search)));

            // The repository count is a long; the cast to int narrows it.
            return (int) projectRepository.count(Specification.where(specEqualAccount.and(specLikeName.or(specLikeProjectKey).or(specLikeMenuName).or(specLikeCreatedBy))));
        }
        ProjectUserSpecification specLikeName = new ProjectUserSpecification(new SearchCriteria("likeProjectName", "likeProjectName", search));
        ProjectUserSpecification specEqualUser = new ProjectUserSpecification(new SearchCriteria("equalUser", "equalUser", connectedUser.getId()));
        ProjectUserSpecification specEqualAccount = new ProjectUserSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
        ProjectUserSpecification specLikeProjectKey = new ProjectUserSpecification(new SearchCriteria("likeProjectKey", "likeProjectKey", search));
        ProjectUserSpecification specLikeMenuName = new ProjectUserSpecification(new SearchCriteria("likeMenuName", "likeMenuName", search));

        Specification<ProjectUser> specLikeCreatedBy = new ProjectUserSpecification(new SearchCriteria("specLikeCreatedBy1", "specLikeCreatedBy1", search))
                .and(new ProjectUserSpecification(new SearchCriteria("specLikeCreatedBy3", "specLikeCreatedBy3", search)));
        return (int) projectUserRepository.count(Specification.where(specEqualUser.and(specEqualAccount).and(specLikeName.or(specLikeProjectKey).or(specLikeMenuName).or(specLikeCreatedBy))));
    }

    @Override
    public int countAll(User connectedUser, String accountName) {
        if (connectedUser.isSuperAdministrator()) {
            ProjectSpecification specEqualAccount = new ProjectSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
            return (int) projectRepository.count(
                    (Specification.where(specEqualAccount)));
        }
        ProjectUserSpecification specEqualUser = new ProjectUserSpecification(new SearchCriteria("equalUser", "equalUser", connectedUser.getId()));
        ProjectUserSpecification specEqualAccount = new ProjectUserSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
        // Non-administrators count assignment rows matching both their user id and the account.
        return (int) projectUserRepository.count(Specification.where(specEqualAccount.and(specEqualUser)));
    }

    @Override
    public List<Project> getAllPerPage(int selectedPage, int limit, User connectedUser, String accountName) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        // Same split as the keyword listing, minus the search criteria: administrators get every
        // project in the account.
        if (connectedUser.isSuperAdministrator()) {
            ProjectSpecification specEqualAccount = new ProjectSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
            return projectRepository.findAll(Specification.where(specEqualAccount), pagingResult).getContent();
        }

        ProjectUserSpecification specEqualUser = new ProjectUserSpecification(new SearchCriteria("equalUser", "equalUser", connectedUser.getId()));
        ProjectUserSpecification specEqualAccount = new ProjectUserSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
        // Sorting uses the ProjectUser's createdAt here, as in the keyword listing.
        return projectUserRepository.findAll(Specification.where(specEqualAccount.and(specEqualUser)), pagingResult)
                .getContent()
                .stream()
                .map(ProjectUser::getProject)
                .collect(Collectors.toList());
    }

    @Override
    public Avatar getDefaultAvatarForProject() {
        // Picks one avatar of the PROJECT type at random, so two new projects can get the same
        // default.
        List<Avatar> avatars = avatarService.getByType(AvatarTypes.PROJECT);

        // An empty avatar list makes nextInt(0) throw IllegalArgumentException, so at least one
        // project avatar must exist.
        return avatars.get(new Random().nextInt(avatars.size()));
    }

    @Override
    public List<RecentUsedProject> getLastUsedProjectsByUserAndAccount(User connectedUser, String accountName, int lastUsedProjectNb) {
        // Always the first page, newest usedAt first, so lastUsedProjectNb is the maximum number
        // returned and must be at least 1.
        Pageable pagingResult = PageRequest.of(0, lastUsedProjectNb, Sort.by(Sort.Direction.DESC, "usedAt"));
        // Filters on both account and user, so the recent list of one account never shows projects
        // of another.
        RecentUsedProjectSpecification equalAccount = new RecentUsedProjectSpecification(new SearchCriteria("accountName", "equalAccount", accountName));
        RecentUsedProjectSpecification equalUser = new RecentUsedProjectSpecification(new SearchCriteria("userId", "equalUser", connectedUser.getId()));
        return recentUsedProjectRepository.findAll(Specification.where(equalAccount.and(equalUser)), pagingResult).getContent();
    }

    @Override
    public Project get(UUID projectId) {
        // Returns null rather than throwing when no project has this id.
        return projectRepository.findById(projectId).orElse(null);
    }

    @Override
    public Project save(Project project) {
        return projectRepository.save(project);
    }

    @Override
    public Project getProjectByNameAndAccountName(String name, String accountName) {
        // Passes through the repository result for the name within one account.
        return projectRepository.findByNameAndAccountName(name, accountName);
    }

    @Override
    public Project getProjectByKeyAndAccountName(String key, String accountName) {
        // generateProjectKey treats a null result from this lookup as a free key, so it relies on
        // null meaning no match.
        return projectRepository.findByProjectKeyAndAccountName(key, accountName);
    }

    @Override
    public RecentUsedProject getRecentProjectByUserAndProject(User connectedUser, Project project) {
        // Looks up the usage record for this user and project, which callers can update instead of
        // adding a duplicate.
        return recentUsedProjectRepository.findByProjectIdAndUserId(project.getId(), connectedUser.getId());
    }

    @Override
    public RecentUsedProject saveRecentUsedProject(RecentUsedProject recentProject) {
        return recentUsedProjectRepository.save(recentProject);
    }

    @Override
    public ProjectUser getAssignedUserByProjectAndUser(UUID projectId, UUID userId) {
        return projectUserRepository.findByProjectIdAndUserId(projectId, userId);
    }

    @Override
    public void delete(Project project) throws IOException {
        // Topics and gadgets are loaded before any deletion starts, so each list reflects the
        // project as it was when delete was called.
        List<Topic> topics = topicService.getAllTopicsByProject(project);
        List<Gadget> gadgets = gadgetService.getByProjectId(project.getId());
        List<TopicListView> listViews = topicListViewRepository.findAllByProjectId(project.getId());
        // List views and sprint filters point at the project by id and are removed row by row
        // through their repositories.
        for (TopicListView listView : listViews) {
            topicListViewRepository.delete(listView);
        }
        List<SprintFilter> sprintFilters = sprintFilterRepository.findByProjectId(project.getId());
        for (SprintFilter filter : sprintFilters) {
            sprintFilterRepository.delete(filter);
        }
        // Each sprint's topic historizations are cleared in memory before the sprint service
        // deletes the sprint.
        for (Sprint sprint: project.getSprints()) {
            sprint.getSprintTopicHistorizations().clear();
            sprintService.delete(sprint);
        }
        for (Gadget gadget : gadgets) {
            gadgetService.deleteGadget(gadget);
        }
        // Each topic is deleted together with its category name, so every topic must have a
        // category, or getTopicCategory() throws NullPointerException.
        for (Topic topic : topics) {
            topicService.delete(topic, topic.getTopicCategory().getName());
        }
        // Folders go through the folder service, not the repository, so whatever logic that
        // service applies on delete still runs.
        for (TopicFolder topicFolder : project.getTopicFolders()) {
            topicFolderService.delete(topicFolder);
        }
        // Clears the project's in-memory collections (recent uses, assignments, folders, media)
        // before the project row is deleted.
        project.getRecentUsedProjects().clear();
        project.getAssignedUsers().clear();
        project.getTopicFolders().clear();

        project.getProjectMedias().clear();

        // The Jira connection is deleted by id, then its project list is cleared and the reference
        // nulled on the in-memory project.
        if(project.getJiraConnectionProject() != null){
            jiraConnectionProjectRepository.deleteById(project.getJiraConnectionProject().getId());
            project.getJiraConnectionProject().getJiraProjects().clear();
            project.setJiraConnectionProject(null);
        }

        // The Azure DevOps connection, when present, is deleted as an entity; the project's
        // reference to it is left unchanged.
        if(project.getAzureConnectionProject() != null){
            azureDevopsConnectionProjectRepository.delete(project.getAzureConnectionProject());
        }
        System.out.println("delete proj");
        // The project row is deleted last, after everything removed above.
        projectRepository.deleteById(project.getId());
    }

    @Override
    public void deleteRecentUsedProject(RecentUsedProject recentUsedProject) {
        recentUsedProjectRepository.delete(recentUsedProject);
    }

    @Override
    public String generateProjectKey(String projectName, String accountName) {
        // Strips every character except ASCII letters, digits and spaces, then trims; for example
        // "QA-Team 2!" becomes "QATeam 2".
        projectName = projectName.replaceAll("[^a-zA-Z0-9 ]", "").trim();

        String finalKey = "";

        // Multi-word case: first letter plus two characters from the rest. "Quality Assurance
        // Team" gives rest "AssuranceTeam", so "As", key "QAs". "A B" gives rest "B", padded with
        // one random digit, for example "AB7".
        if (projectName.contains(" ")) {
            String projectNamePart2 = projectName.split(" ", 2)[1].replaceAll(" ", "");
            projectNamePart2 = (projectNamePart2.length() < 2) ?
                    projectNamePart2 + RandomStringUtils.random(1, false, true) :
                    projectNamePart2.substring(0, 2);
            // charAt returns a char, but concatenation with the String on its right still yields a
            // String such as "QAs", not a numeric sum.
            finalKey = projectName.charAt(0) + projectNamePart2;
        } else {
            // Single-word case: "Website" gives "Web". A shorter name is padded with random digits
            // up to five characters, for example "Ab" plus three digits; an empty name becomes
            // five random digits.
            finalKey = (projectName.length() >= 3) ?
                    projectName.substring(0, 3) :
                    projectName + RandomStringUtils.random(5 - projectName.length(), false, true);
        }

        // append random digits until the key is unique within the account
        Project projectLoop = getProjectByKeyAndAccountName(finalKey.toUpperCase(), accountName);
        // Each collision adds one more digit, so keys can grow past 3 or 5 characters in a busy
        // account. Uniqueness is checked on the upper-cased form of the key.
        while (projectLoop != null) {
            finalKey = finalKey + RandomStringUtils.random(1, false, true);
            projectLoop = getProjectByKeyAndAccountName(finalKey.toUpperCase(), accountName);
        }
        // Upper-cased on return to match the form checked for uniqueness, so "QAs" is stored as
        // "QAS".
        return finalKey.toUpperCase();
    }

    @Override
    public List<Project> getAllByAccountAndUser(User connectedUser, String accountName) {

        // Unpaged variant of the account listing: administrators get all of the account's
        // projects.
        if (connectedUser.isSuperAdministrator()) {
            ProjectSpecification specEqualAccount = new ProjectSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
            return projectRepository.findAll(Specification.where(specEqualAccount));
        }

        ProjectUserSpecification specEqualUser = new ProjectUserSpecification(new SearchCriteria("equalUser", "equalUser", connectedUser.getId()));
        ProjectUserSpecification specEqualAccount = new ProjectUserSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));

        // Non-administrators get the projects of their own assignment rows in the account, with no
        // sort applied.
        return projectUserRepository.findAll(Specification.where(specEqualAccount.and(specEqualUser))).stream().map(ProjectUser::getProject).collect(Collectors.toList());
    }

    @Override
    public List<ProjectUser> getAssignedUserByProjectAndUserProjectRole(Project project, UserProjectRole projectRole) {
        // Returns the assignments in the project that hold the given role.
        return projectUserRepository.findByProjectIdAndUserProjectRoleId(project.getId(), projectRole.getId());
    }

    @Override
    public List<ProjectUser> getAssignedProjectsByUser(User user) {
        // Returns every assignment of the user, across all accounts.
        return projectUserRepository.findByUserId(user.getId());
    }

    @Override
    public List<Project> getAllByAccount(String accountName) {
        return projectRepository.findByAccountName(accountName);
    }

    @Override
    public ProjectMedia getProjectMediaByMediaId(UUID id) {
        return projectMediaRepository.findByMediaId(id);
    }

    @Override
    public void deleteMediaProject(ProjectMedia projectMedia) {
        projectMediaRepository.delete(projectMedia);
    }

    @Override
    public ProjectMedia addProjectMedia(ProjectMedia projectMedia) {
        return projectMediaRepository.save(projectMedia);
    }

    @Override
    public List<ProjectMedia> getProjectMediaListPerPage(Project project, MediaTypes mediaType, int selectedPage, int limit) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Sort.Direction.DESC, "createdAt"));
        // Media are paged newest first by createdAt and filtered by both project and media type.
        return projectMediaRepository.findAllByProjectIdAndMediaType(project.getId(), mediaType, pagingResult).getContent();
    }

    @Override
    public int countAllProjectMedias(Project project, MediaTypes mediaType) {
        // Uses the same project and type filter as the paged listing, so its total matches those
        // pages.
        return projectMediaRepository.countAllByProjectIdAndMediaType(project.getId(), mediaType);
    }

    @Override
    public List<RecentSelectedProjectUser> getRecentSelectedProjectUserByUserAndProject(User connectedUser, Project project) {
        // Entries for this selector and project, newest first.
        return recentSelectedProjectUserRepository.findBySelectedByIdAndProjectUserProjectIdOrderByCreatedAtDesc(connectedUser.getId(), project.getId());
    }

    @Override
    public void saveRecentSelectedProjectUser(Project project, User connectedUser, User user) {
        // The user must already be assigned to the project: a null assignment would make the
        // duplicate check below throw NullPointerException.
        ProjectUser projectUser = getAssignedUserByProjectAndUser(project.getId(), user.getId());
        // Saves only when no entry exists for this selector and assignment, so repeated selections
        // never add duplicate rows.
        if (getRecentSelectedProjectUser(projectUser, connectedUser) == null) {
            recentSelectedProjectUserRepository.save(new RecentSelectedProjectUser(connectedUser, projectUser));
        }
    }

    /**
     * One lookup per selector and assignment pair, shared by the save and remove paths.
     */
    private RecentSelectedProjectUser getRecentSelectedProjectUser(ProjectUser projectUser, User connectedUser) {
        return recentSelectedProjectUserRepository.findByProjectUserIdAndSelectedById(projectUser.getId(), connectedUser.getId());
    }

    @Override
    public void removeRecentProjectUser(ProjectUser projectUser, User connectedUser) {
        RecentSelectedProjectUser recentUser = getRecentSelectedProjectUser(projectUser, connectedUser);
        // Removing a pair with no entry is a no-op.
        if (recentUser != null) {
            recentSelectedProjectUserRepository.delete(recentUser);
        }
    }

    @Override
    public List<ProjectUser> getAssignedUserByProjectAndUserProjectRoleAndKeyword(Project project, UserProjectRole projectRole, String search) {
        // All three criteria are ANDed: the project, the role and the keyword.
        ProjectUserSpecification specEqualProjectId = new ProjectUserSpecification(
                new SearchCriteria("specEqualProjectId", "specEqualProjectId", project.getId()));
        ProjectUserSpecification specEqualProjectRoleId = new ProjectUserSpecification(
                new SearchCriteria("specEqualProjectRoleId", "specEqualProjectRoleId", projectRole.getId()));

        // The keyword criterion reuses the specLikeCreatedBy1 key from the project searches, here
        // applied to ProjectUser rows.
        ProjectUserSpecification specLikeUserFullName = new ProjectUserSpecification(
                new SearchCriteria("specLikeCreatedBy1", "specLikeCreatedBy1", search));

        return projectUserRepository.findAll(Specification.
                where(specEqualProjectId).
                and(specEqualProjectRoleId).
                and(specLikeUserFullName));
    }

    @Override
    public List<Project> getAllByAccountAndUserAndTopicTypeScreen(User connectedUser, String accountName,
                                                                  TopicTypeScreen topicTypeScreen) {

        // topicTypeScreen must be non-null in both branches, since its id is read to build the
        // containment criterion.
        if (connectedUser.isSuperAdministrator()) {
            ProjectSpecification specEqualAccount = new ProjectSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
            ProjectSpecification specContainTopicTypeScreen = new ProjectSpecification(new SearchCriteria("containTopicTypeScreen", "containTopicTypeScreen", topicTypeScreen.getId()));
            return projectRepository.findAll(Specification.where(specEqualAccount.and(specContainTopicTypeScreen)));
        }
        ProjectUserSpecification specEqualUser = new ProjectUserSpecification(new SearchCriteria("equalUser", "equalUser", connectedUser.getId()));
        ProjectUserSpecification specEqualAccount = new ProjectUserSpecification(new SearchCriteria("equalAccount", "equalAccount", accountName));
        ProjectUserSpecification specContainTopicTypeScreen = new ProjectUserSpecification(new SearchCriteria("containTopicTypeScreen", "containTopicTypeScreen", topicTypeScreen.getId()));
        // Non-administrators get their own assigned projects in the account that also meet the
        // topic-type-screen criterion.
        return projectUserRepository.findAll(Specification.where(specEqualAccount.and(specContainTopicTypeScreen).and(specEqualUser)))
                .stream().map(ProjectUser::getProject).collect(Collectors.toList());

    }
}
