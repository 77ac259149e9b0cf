/*
 * Declares the operations callers use to look up, page through, save and delete projects within an
 * account, and the records tied to a project: assigned users, recently used projects, recently
 * selected users and media. Project lookups and listings are scoped by an account name. Each paged
 * list method has a count method taking the same filters, so a caller can get the total from one
 * and fetch a page from the other. No state or behaviour is defined here; results depend on the
 * implementing class.
 */
package com.ralvetro.qacoverage.service.project;

import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectMedia;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.project.entity.RecentSelectedProjectUser;
import com.ralvetro.qacoverage.persistence.project.entity.RecentUsedProject;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public interface ProjectService {
    /**
     * Takes the same keyword, user and account filters as countAllByKeyword, which gives the total
     * for this query.
     */
    List<Project> getAllPerPageAndKeyword(int page, int pageSize, String keyword, User user, String accountName);

    int countAllByKeyword(String keyword, User user, String accountName);

    int countAll(User user, String accountName);

    /**
     * Pairs with countAll, which takes the same user and account filters without a keyword.
     */
    List<Project> getAllPerPage(int page, int pageSize, User user, String accountName);

    List<RecentUsedProject> getLastUsedProjectsByUserAndAccount(User user, String currentAccount, int numberAllowed);

    Project get(UUID id);

    Project save(Project project);

    Project getProjectByNameAndAccountName(String name, String accountName);

    Project getProjectByKeyAndAccountName(String key, String accountName);

    Avatar getDefaultAvatarForProject();

    RecentUsedProject getRecentProjectByUserAndProject(User user, Project project);

    RecentUsedProject saveRecentUsedProject(RecentUsedProject recentUsedProject);

    ProjectUser getAssignedUserByProjectAndUser(UUID projectId, UUID userId);

    /**
     * This is the only method declared to throw IOException, so callers that delete a project must
     * handle an I/O failure.
     */
    void delete(Project project) throws IOException;

    String generateProjectKey(String name, String currentAccount);

    List<Project> getAllByAccountAndUser(User user, String accountName);

    List<ProjectUser> getAssignedUserByProjectAndUserProjectRole(Project project, UserProjectRole userProjectRole);

    void deleteRecentUsedProject(RecentUsedProject recentUsedProject);

    List<Project> getAllByAccount(String accountName);

    ProjectMedia getProjectMediaByMediaId(UUID id);

    void deleteMediaProject(ProjectMedia projectMedia);

    ProjectMedia addProjectMedia(ProjectMedia projectMedia);

    int countAllProjectMedias(Project project, MediaTypes mediaTypes);

    /**
     * Filters by project and media type just as countAllProjectMedias does, which supplies the
     * total for paging.
     */
    List<ProjectMedia> getProjectMediaListPerPage(Project project, MediaTypes mediaTypes, int page, int pageSize);

    List<ProjectUser> getAssignedProjectsByUser(User user);

    List<RecentSelectedProjectUser> getRecentSelectedProjectUserByUserAndProject(User currentUser, Project project);

    /**
     * Works from the project and two users, whereas removeRecentProjectUser starts from a
     * ProjectUser assignment and the acting user.
     */
    void saveRecentSelectedProjectUser(Project project, User currentUser, User someUser);

    void removeRecentProjectUser(ProjectUser projectUser, User currentUser);

    List<ProjectUser> getAssignedUserByProjectAndUserProjectRoleAndKeyword(Project project, UserProjectRole userProjectRole, String keyword);

    List<Project> getAllByAccountAndUserAndTopicTypeScreen(User user, String accountName,
                                                            TopicTypeScreen topicTypeScreen);
}
