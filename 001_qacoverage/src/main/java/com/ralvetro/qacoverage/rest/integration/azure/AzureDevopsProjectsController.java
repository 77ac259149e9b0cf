/*
 * Exposes REST endpoints under /azure-devops-projects that link Azure DevOps project ids to a
 * project through one link entity per project. PATCH adds ids, GET returns the current link and
 * DELETE removes ids. Each handler resolves the connected user, lets checkUserAccountValidity veto
 * the request, and requires the project to belong to the named account before calling the
 * services. The project's hasAzureProjectConnection flag and its azureConnectionProject reference
 * are set together when the link is created and cleared together when its last Azure project is
 * removed. Failures are returned as MessageResponseData carrying an enum name, with a matching
 * HTTP status.
 */
package com.ralvetro.qacoverage.rest.integration.azure;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsProject;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureConnectionProjectData;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.azure.AzureDevopsConnectionProjectService;
import com.ralvetro.qacoverage.service.integration.azure.AzureDevopsConnectionService;
import com.ralvetro.qacoverage.service.integration.azure.AzureDevopsProjectsService;
import com.ralvetro.qacoverage.service.integration.azure.api.AzureDevopsApiService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * @apiNote API: integration/azure/Projects
 *
 */
@RestController
@RequestMapping(value = "/azure-devops-projects")
@CrossOrigin("*")
public class AzureDevopsProjectsController {

  /**
   * Resolves accounts by name; the handlers call getByName again for each ownership check rather
   * than caching the result.
   */
  @Autowired
  AccountService accountService;

  @Autowired
  UserService userService;

  @Autowired
  AzureDevopsApiService azureApiService;

  @Autowired
  ProjectService projectService;

  @Autowired
  AzureDevopsConnectionProjectService azureConnectionProjectService;

  @Autowired
  AzureDevopsConnectionService azureConnectionService;

  @Autowired
  AzureDevopsProjectsService azureProjectsService;

  /**
   * @apiNote add azure projects to the azure connection project of a project
   * @param accountName, projectId and azureConnectionProjectData
   * @return ResponseEntity<AzureConnectionProjectData>
   * 
   */
  @ApiOperation(value = "Add azureProjects(s) related to a project")
  @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
  @PatchMapping(value = "/account/{accountName}/project/{projectId}", produces = "application/json", consumes = "application/json")
	public ResponseEntity addAzureConnectionToProject(@PathVariable String accountName, @PathVariable String projectId,
      @RequestBody @Valid AzureConnectionProjectData azureConnectionProjectData, BindingResult bindingResult) {
    // This lookup sits outside the try, so any exception it raises escapes the handler's catch.
    User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    AzureDevopsConnectionProject azureConnectionProject = null;
    try {
      // Validation errors on the bound body are checked first, before any lookup.
      if (bindingResult.hasErrors())
        return new ResponseEntity<>(
            new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
            HttpStatus.BAD_REQUEST);

      // A non-null result is an error response that is returned as-is; null means the request may
      // continue.
      ResponseEntity responseEntity =
          QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));
      if (responseEntity != null)
        return responseEntity;

      // A malformed projectId makes UUID.fromString throw, and the catch below turns that into
      // INVALID_DATA with 400.
      Project project = projectService.get(UUID.fromString(projectId));
      // A project owned by another account gets the same 404 as a missing one.
      if (project == null
              || !project.getAccount().getId().equals(accountService.getByName(accountName).getId()))
        return new ResponseEntity<>(
            new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
            HttpStatus.NOT_FOUND);

      // The connection must exist and belong to the same account, or the handler answers
      // AZURE_CONNECTION_NOT_FOUND.
      AzureDevopsConnection azureConnection =
					azureConnectionService.get(UUID.fromString(azureConnectionProjectData.getAzureConnectionId()));
      if (azureConnection == null
              || !azureConnection.getAccount().getId().equals(accountService.getByName(accountName).getId()))
        return new ResponseEntity<>(
            new MessageResponseData(
                AzureControllerResponseMessages.AZURE_CONNECTION_NOT_FOUND.name()),
            HttpStatus.NOT_FOUND);

      // The flag picks the path: extend the existing link, or build a new one bound to the
      // requested connection. On the extend path, the requested connection is only checked, and
      // the existing link keeps its own connection.
      if (project.isHasAzureProjectConnection()) {
        azureConnectionProject = project.getAzureConnectionProject();
        List<String> azureProjectsIds = azureConnectionProject.getAzureProjects().stream()
            .map(AzureDevopsProject::getProjectId).collect(Collectors.toList());
				// Ids are checked only against those already linked, and all of them are checked
				// before anything is saved. With linked ids [a, b] and a request for [c, b], c
				// passes, b fails, and the response is 400 AZURE_PROJECT_ALREADY_ASSIGNED with
				// nothing added.
				for (String azureProjectId : azureConnectionProjectData.getAzureProjectsIds()) {
					if (azureProjectsIds.contains(azureProjectId))
            return new ResponseEntity<>(
                new MessageResponseData(
                    AzureControllerResponseMessages.AZURE_PROJECT_ALREADY_ASSIGNED.name()),
                HttpStatus.BAD_REQUEST);
        }

        azureConnectionProject =
            updateAzureConnectionProject(project.getAzureConnectionProject(), azureConnectionProjectData);
      } else {
        azureConnectionProject =
            createAzureConnectionProject(azureConnectionProjectData, azureConnection, project);
        // The link is saved inside createAzureConnectionProject first; the saved instance is then
        // attached and the flag set before the project itself is saved.
        project.setAzureConnectionProject(azureConnectionProject);
        project.setHasAzureProjectConnection(true);
        projectService.save(project);
      }

    } catch (Exception exception) {
      return new ResponseEntity<>(
          new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
          HttpStatus.BAD_REQUEST);
    }
    // The body is built from the entity returned by the service save.
    return new ResponseEntity<>(new AzureConnectionProjectData(azureConnectionProject),
        HttpStatus.OK);
  }

  /**
   * @apiNote This function is used to get the Azure Connection Project by a specific accountName
   *          AND projectId
   * @param projectId, accountName
   * 
   * @return the Azure Connection Project data, empty if the project has none
   */
  @ApiOperation(value = "Get AzureConnectionProject By projectId, Account")
  @PreAuthorize("hasAnyAuthority('**','***', 'VIEW_PROJECT')")
  @GetMapping(value = "/account/{accountName}/project/{projectId}", produces = "application/json")
  public ResponseEntity<?> getAzureConnectionProjectById(@PathVariable String projectId,
      @PathVariable String accountName) {

    // As in the PATCH handler, this lookup runs outside the try block.
    User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    // Starts as empty data, which is returned with 200 when the project has no link.
    AzureConnectionProjectData azureConnectionProjectData = new AzureConnectionProjectData();
    try {
      ResponseEntity response =
          QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));
      if (response != null)
        return response;

      Project project = projectService.get(UUID.fromString(projectId));
      if (project == null
              || !project.getAccount().getId().equals(accountService.getByName(accountName).getId()))
        return new ResponseEntity(
            new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
            HttpStatus.NOT_FOUND);
      AzureDevopsConnectionProject azureConnectionProject = project.getAzureConnectionProject();
      if (azureConnectionProject != null)
        azureConnectionProjectData = new AzureConnectionProjectData(azureConnectionProject);
    } catch (IllegalArgumentException exception) {
      return new ResponseEntity<>(
          new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
          HttpStatus.BAD_REQUEST);
    }

    return new ResponseEntity(azureConnectionProjectData, HttpStatus.OK);
  }

  /**
   * @apiNote This function is used to remove an Azure Project linked to a Project using the
   *          Azure-Project-Id
   * @param projectId, accountName, connectionId and ids comma separated
   * 
   * @return the remaining Azure Connection Project data, empty if none is left
   */
  @ApiOperation(value = "remove Azure Project(s) related to a project")
  @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
  @DeleteMapping(value = "/account/{accountName}/project/{projectId}/connection/{connectionId}", produces = "application/json")
  public ResponseEntity removeAzureConnectionProject(@PathVariable String accountName,
      @PathVariable String projectId, @PathVariable String connectionId,
      @RequestParam String ids) {
    User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
    AzureDevopsConnectionProject azureConnectionProject = null;
    try {

			// Splitting "x,y" gives [x, y]. Trailing empty parts are dropped, so "," gives an
			// empty list, which is caught below, while "" gives one empty id.
			List<String> azureProjectsIds = Arrays.asList(ids.split(","));

			ResponseEntity userAccountValidity =
					QacoverageUtils.checkUserAccountValidity(connectedUser, accountService.getByName(accountName));
			if (userAccountValidity != null)
				return userAccountValidity;

			Project project = projectService.get(UUID.fromString(projectId));
			if (project == null
					|| !project.getAccount().getId().equals(accountService.getByName(accountName).getId()))
				return new ResponseEntity<>(new MessageResponseData(
						ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			// The null check comes before the connection id comparison below, which dereferences
			// the link.
			if (project.getAzureConnectionProject() == null)
				return new ResponseEntity<>(new MessageResponseData(
						AzureControllerResponseMessages.NO_AZURE_PROJECT_USED.name()), HttpStatus.BAD_REQUEST);

      // connectionId is compared as text with UUID.toString(), which is lowercase, so the same id
      // written in uppercase is rejected as INVALID_AZURE_CONNECTION.
      if (!project.getAzureConnectionProject().getAzureConnection().getId().toString().equals(connectionId))
        return new ResponseEntity<>(
            new MessageResponseData(
                AzureControllerResponseMessages.INVALID_AZURE_CONNECTION.name()),
            HttpStatus.BAD_REQUEST);

			if (!project.isHasAzureProjectConnection()) {
				return new ResponseEntity<>(
						new MessageResponseData(AzureControllerResponseMessages.AZURE_CONNECTION_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			List<AzureDevopsProject> projectsToDelete = new ArrayList<>();
			// An empty list only occurs when ids contains nothing but commas.
			if (azureProjectsIds.size() < 1)
				return new ResponseEntity<>(
						new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			// Every id is resolved within this project's link before any removal, so one unknown
			// id returns 404 and leaves all links untouched.
			for (String azureProjectId : azureProjectsIds) {

        AzureDevopsProject azureProject = azureProjectsService.getByAzureProjectIdAndAzureConnectionProject(
            azureProjectId, project.getAzureConnectionProject().getId());
				if (azureProject == null) {
					return new ResponseEntity<>(new MessageResponseData(
							AzureControllerResponseMessages.AZURE_PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
				}
				projectsToDelete.add(azureProject);
			}

			// Returns null once the link is gone, which the code after the try turns into empty
			// data.
			azureConnectionProject = removeAzureProjectsFromAzureConnectionProject(project, projectsToDelete);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

    AzureConnectionProjectData response = azureConnectionProject != null
        ? new AzureConnectionProjectData(azureConnectionProject)
        : new AzureConnectionProjectData();
    return new ResponseEntity<>(response, HttpStatus.OK);
  }

  /**
   * Turns each requested id into a new AzureDevopsProject, hands the batch to the link's
   * addAzureProjects, and saves the link through its service, returning the saved instance.
   */
  private AzureDevopsConnectionProject updateAzureConnectionProject(
      AzureDevopsConnectionProject azureConnectionProject,
      AzureConnectionProjectData azureConnectionProjectData) {
    List<AzureDevopsProject> newAzureProjects = new ArrayList<>();
    for (String azureProjectId : azureConnectionProjectData.getAzureProjectsIds()) {
      AzureDevopsProject newAzureProject = new AzureDevopsProject(azureProjectId);
			newAzureProjects.add(newAzureProject);
		}
		azureConnectionProject.addAzureProjects(newAzureProjects);
    return azureConnectionProjectService.save(azureConnectionProject);
  }

  /**
   * Detaches each given project from the link and deletes it. If the link then holds no projects,
   * the link itself is dropped.
   */
  private AzureDevopsConnectionProject removeAzureProjectsFromAzureConnectionProject(
      Project project, List<AzureDevopsProject> projectsToDelete) {

    AzureDevopsConnectionProject azureConnectionProject = project.getAzureConnectionProject();
		// The list reference is taken before the loop and its size is read afterwards.
		List<AzureDevopsProject> existingAzureProjects = azureConnectionProject.getAzureProjects();
		for (AzureDevopsProject azureProjectToRemove : projectsToDelete) {
			azureConnectionProject.removeAzureProject(azureProjectToRemove);
			azureProjectsService.delete(azureProjectToRemove);
		}
		// When no projects remain, the flag and the reference are cleared on the project before
		// the link entity is deleted and the project saved. Null is then returned, so the caller
		// sends empty data.
		if (existingAzureProjects.size() == 0) {
			project.setHasAzureProjectConnection(false);
			project.setAzureConnectionProject(null);
      azureConnectionProjectService.delete(azureConnectionProject);
      projectService.save(project);
      azureConnectionProject = null;
    }
    return azureConnectionProject;
  }

  /**
   * Builds a new link for the given connection and project, with one child per requested id, then
   * saves it in a single service call.
   */
  private AzureDevopsConnectionProject createAzureConnectionProject(
      AzureConnectionProjectData azureConnectionProjectData,
      AzureDevopsConnection azureConnection, Project project) {

    List<AzureDevopsProject> azureProjects = new ArrayList<>();
    AzureDevopsConnectionProject azureConnectionProject = new AzureDevopsConnectionProject();
		azureConnectionProject.setAzureConnection(azureConnection);
		azureConnectionProject.setProject(project);
    for (String azureProjectId : azureConnectionProjectData.getAzureProjectsIds()) {
      AzureDevopsProject azureProject = new AzureDevopsProject(azureProjectId);
			// Each child gets a back-reference to the new link before the list is set on it.
			azureProject.setAzureConnectionProject(azureConnectionProject);
			azureProjects.add(azureProject);
		}
    azureConnectionProject.setAzureProjects(azureProjects);

    return azureConnectionProjectService.save(azureConnectionProject);
  }
}
