/*
 * Serves REST endpoints that read, extend and shrink the set of Jira project ids linked to a
 * project of an account through a single JiraConnectionProject. Every handler first resolves the
 * connected user and validates them against the named account. It then loads the project by UUID
 * and requires that project to belong to that account before touching any Jira data. The PATCH
 * handler either appends JiraProject entries to the existing link or creates the link and flags
 * the project; the DELETE handler resolves every requested id before removing any, and drops the
 * link once its list is empty. Malformed UUIDs or numbers raise IllegalArgumentException, which
 * each handler turns into a 400 INVALID_DATA response.
 */
package com.ralvetro.qacoverage.rest.integration.jira;

import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraProject;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraConnectionProjectData;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.jira.JiraConnectionProjectService;
import com.ralvetro.qacoverage.service.integration.jira.JiraConnectionService;
import com.ralvetro.qacoverage.service.integration.jira.JiraLinkService;
import com.ralvetro.qacoverage.service.integration.jira.JiraProjectService;
import com.ralvetro.qacoverage.service.jira.JiraAPIService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/jira-project-connection")
@CrossOrigin(value = "*")
public class JiraConnectionProjectController {
    @Value("${jira.redirect_uri}")
    private String redirectUrl;

    @Value("${jira.grant_type}")
    private String grantType;

    @Value("${jira.client_id}")
    private String clientId;

    @Value("${jira.client_secret}")
    private String clientSecret;

    @Value("${jira.auth_url}")
    private String authUrl;

    @Value("${jira.accessible_resource_url}")
    private String accessibleResourcesUrl;

    @Value("${jira.user_profile_endpoint}")
    private String userProfileEndpoint;

    @Autowired
    JiraConnectionService jiraConnectionService;

    @Autowired
    AccountService accountService;

    @Autowired
    UserService userService;

    @Autowired
    JiraAPIService jiraApiService;

    @Autowired
    ProjectService projectService;

    @Autowired
    JiraConnectionProjectService jiraConnectionProjectService;

    @Autowired
    JiraProjectService jiraProjectService;

    @Autowired
    JiraLinkService jiraLinkService;

    @ApiOperation(value = "Get JiraConnectionProject By projectId, Account")
    @PreAuthorize("hasAnyAuthority('**','***', 'VIEW_PROJECT')")
    @GetMapping(value = "/account/{accountName}/project/{projectId}", produces = "application/json")
    public ResponseEntity<?> getJiraConnectionProjectById(@PathVariable String projectId,
            @PathVariable String accountName) {
        // The user is resolved from the security context before the try block, so a failure here
        // is not mapped to INVALID_DATA.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Starts as an empty DTO so a project with no Jira link still gets 200 with empty data
        // rather than 404.
        JiraConnectionProjectData jiraConnectionProjectData = new JiraConnectionProjectData();

        try {
            // A non-null result is a ready error response from the account check; null means the
            // user may act on this account, and the handler continues.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                    accountService.getByName(accountName));
            if (userAccountValidity != null)
                return userAccountValidity;

            // Project exists
            Project project = projectService.get(UUID.fromString(projectId));
            // The account is looked up again by name and compared by id, so a project that exists
            // under another account is reported as PROJECT_NOT_FOUND. The null test short-circuits
            // before getAccount is reached.
            if (project == null
                    || !project.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(
                        new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            // The link is read through the project itself, not looked up by a separate query.
            JiraConnectionProject jiraConnectionProject = project.getJiraConnectionProject();

            if (jiraConnectionProject != null) {
                jiraConnectionProjectData = new JiraConnectionProjectData(jiraConnectionProject);
            }

        } catch (IllegalArgumentException exception) {
            // Reached when projectId is not a valid UUID string, since UUID.fromString throws
            // IllegalArgumentException.
            return new ResponseEntity<>(
                    new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(jiraConnectionProjectData, HttpStatus.OK);

    }

    @ApiOperation(value = "Add jiraProject(s) JiraConnectionProject related to a project")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
    @PatchMapping(value = "/account/{accountName}/project/{projectId}", produces = "application/json", consumes = "application/json")
    public ResponseEntity addJiraConnectionProject(@PathVariable String accountName, @PathVariable String projectId,
            @RequestBody JiraConnectionProjectData jiraConnectionProjectData) {
        // Holds the link to return; each successful path assigns it before the final response is
        // built.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        JiraConnectionProject jiraConnectionProject = null;

        try {
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                    accountService.getByName(accountName));
            if (userAccountValidity != null)
                return userAccountValidity;

            // Project exists
            Project project = projectService.get(UUID.fromString(projectId));
            if (project == null
                    || !project.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(
                        new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            // JiraConnectionId exists
            JiraConnection jiraConnection = jiraConnectionService
                    .get(UUID.fromString(jiraConnectionProjectData.getJiraConnectionId()));

            // The connection must exist and belong to the same account as the project. The check
            // gates both branches below, though only the create branch stores this connection on a
            // new link.
            if (jiraConnection == null
                    || !jiraConnection.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(new MessageResponseData(
                        JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // Case 1: project has a jiraConnectionProject => add the new JiraProjects to it
            if (project.isHasJiraProjectConnection() == true) {
                // The project flag decides the branch, and this branch takes the link from the
                // project rather than from the request.
                jiraConnectionProject = project.getJiraConnectionProject();

                // check if jira project is already assigned
                List<Long> jiraProjectsIds = jiraConnectionProject.getJiraProjects().stream()
                        .map(JiraProject::getProjectId).collect(Collectors.toList());

                // Each requested Jira project id is compared with the ids already attached, and
                // any overlap rejects the whole request before anything is saved. Example:
                // attached [10, 11] and requested [12, 11] gives 400
                // JIRA_PROJECT_ALREADY_ASSIGNED, and 12 is not added.
                for (Long jiraConnectionId : jiraConnectionProjectData.getJiraProjectsIds()) {
                    if (jiraProjectsIds.contains(jiraConnectionId)) {
                        return new ResponseEntity<>(new MessageResponseData(
                                JiraControllerResponseMessages.JIRA_PROJECT_ALREADY_ASSIGNED.name()),
                                HttpStatus.BAD_REQUEST);
                    }
                }

                // update JiraConnectionProject
                jiraConnectionProject = updateJiraConnectionProject(project.getJiraConnectionProject(),
                        jiraConnectionProjectData);
            }
            // create new JiraConnectionProject
            else {
                // The link is saved first, with the project set on it, and only then attached to
                // the project. The flag is set as well, because later requests choose their branch
                // by the flag and not by the link.
                jiraConnectionProject = createJiraConnectionProject(jiraConnectionProjectData, jiraConnection, project);
                project.setJiraConnectionProject(jiraConnectionProject);
                project.setHasJiraProjectConnection(true);
                projectService.save(project);
            }

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // The response is built from the saved link returned by either branch.
        return new ResponseEntity<>(new JiraConnectionProjectData(jiraConnectionProject), HttpStatus.OK);
    }

    @ApiOperation(value = "remove jira Project(s) related to a project")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
    @DeleteMapping(value = "/account/{accountName}/project/{projectId}/connection/{connectionId}", produces = "application/json")
    public ResponseEntity removeJiraConnectionProject(@PathVariable String accountName, @PathVariable String projectId,
            @PathVariable String connectionId, @RequestParam String ids) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        JiraConnectionProject jiraConnectionProject;

        try {
            // The id list is parsed before any account or project check, so a malformed list fails
            // with 400 first. Example: "5,x" throws NumberFormatException, which is an
            // IllegalArgumentException; "1,,2" fails on the empty middle token.
            List<Long> jiraProjectsIds = Stream.of(ids.split(",")).map(Long::parseLong).collect(Collectors.toList());

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                    accountService.getByName(accountName));
            if (userAccountValidity != null)
                return userAccountValidity;

            // Project exists
            Project project = projectService.get(UUID.fromString(projectId));
            if (project == null
                    || !project.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(
                        new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);

            // A project with no link cannot have Jira projects to remove, so this returns 404.
            if (!project.isHasJiraProjectConnection())
                return new ResponseEntity<>(new MessageResponseData(
                        JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // connectionId is correct
            if (!project.getJiraConnectionProject().getJiraConnection().getId().toString().equals(connectionId))
                return new ResponseEntity<>(
                        new MessageResponseData(JiraControllerResponseMessages.INVALID_JIRA_CONNECTION.name()),
                        HttpStatus.BAD_REQUEST);

            // Ids are resolved into entities first, then deleted in a separate step.
            JiraProject jiraProject;
            List<JiraProject> projectsToDelete = new ArrayList<>();
            // String.split drops trailing empty strings, so ids="," yields an empty list and lands
            // here. An empty ids="" yields one empty token, which fails parsing earlier.
            if (jiraProjectsIds.size() < 1) {
                return new ResponseEntity<>(
                        new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
            }

            // Each id is looked up within this project's link only. One unknown id aborts with 404
            // before any deletion, so a request never removes only part of its list.
            for (Long jiraProjectId : jiraProjectsIds) {
                jiraProject = jiraProjectService.getByJiraProjectIdAndJiraConnectionProject(
                        jiraProjectId, project.getJiraConnectionProject().getId());

                if (jiraProject == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(
                                    JiraControllerResponseMessages.JIRA_PROJECT_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                projectsToDelete.add(jiraProject);
            }

            // Returns null when the removal emptied the link and the link was deleted.
            jiraConnectionProject = removeJiraProjectsFromJiraConnectionProject(project, projectsToDelete);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // A null link means the project no longer has a Jira connection, so an empty DTO is
        // returned with 200.
        JiraConnectionProjectData response = jiraConnectionProject != null
                ? new JiraConnectionProjectData(jiraConnectionProject)
                : new JiraConnectionProjectData();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Deletes each given JiraProject together with what refers to it, then deletes the link and
     * clears the project's flag and reference when no Jira projects remain. Returns the remaining
     * link, or null when it was deleted.
     */
    private JiraConnectionProject removeJiraProjectsFromJiraConnectionProject(Project project,
            List<JiraProject> projectsToDelete) {

        JiraConnectionProject jiraConnectionProject = project.getJiraConnectionProject();
        // Read before the loop so the emptiness test after it can decide whether the link itself
        // is deleted.
        List<JiraProject> existingJiraProjects = jiraConnectionProject.getJiraProjects();

        // delete jira projects, and remove them from jiraConnectionProject
        for (JiraProject jP : projectsToDelete) {
            // Dependents go first: links recorded by this JiraProject's id are deleted, its
            // test-run issue associations are cleared and saved, and it is detached from the link.
            // Only then is the row itself deleted.
            jiraLinkService.deleteByJiraProjectId(jP.getId());
            jP.removeAllTestRunTestCaseStepJiraIssues();
            jiraProjectService.save(jP);
            jiraConnectionProject.removeJiraProject(jP);
            jiraProjectService.delete(jP);
        }

        // delete JiraConnectionProject, only if JiraProjects is empty
        if (existingJiraProjects.size() == 0) {
            jiraConnectionProjectService.delete(jiraConnectionProject);
            project.setHasJiraProjectConnection(false);
            project.setJiraConnectionProject(null);
            projectService.save(project);
            jiraConnectionProject = null;
        }

        return jiraConnectionProject;
    }

    /**
     * Builds one new JiraProject per requested id and appends them to the existing link.
     * Duplicates against attached ids were rejected by the caller. The saved link returned by the
     * service is what the caller responds with.
     */
    private JiraConnectionProject updateJiraConnectionProject(JiraConnectionProject jiraConnectionProject,
            JiraConnectionProjectData jiraConnectionProjectData) {
        List<JiraProject> newJiraProjects = new ArrayList<>();

        for (Long jPId : jiraConnectionProjectData.getJiraProjectsIds()) {
            JiraProject jP = new JiraProject(jPId);
            newJiraProjects.add(jP);
        }
        jiraConnectionProject.addJiraProjects(newJiraProjects);
        return jiraConnectionProjectService.save(jiraConnectionProject);
    }

    /**
     * Creates a link that references both the validated connection and the project, with one new
     * JiraProject per requested id. Saving it is left to the service, and the caller then attaches
     * the result to the project.
     */
    private JiraConnectionProject createJiraConnectionProject(JiraConnectionProjectData jiraConnectionProjectData,
            JiraConnection jiraConnection, Project project) {
        List<JiraProject> jiraProjects = new ArrayList<>();
        JiraConnectionProject jiraConnectionProject = new JiraConnectionProject();

        jiraConnectionProject.setJiraConnection(jiraConnection);
        jiraConnectionProject.setProject(project);

        for (Long jPId : jiraConnectionProjectData.getJiraProjectsIds()) {
            JiraProject jP = new JiraProject(jPId);
            jiraProjects.add(jP);
        }
        jiraConnectionProject.setJiraProjects(jiraProjects);

        // The saved instance is returned so the caller attaches the persisted link to the project.
        return jiraConnectionProjectService.save(jiraConnectionProject);
    }

}
