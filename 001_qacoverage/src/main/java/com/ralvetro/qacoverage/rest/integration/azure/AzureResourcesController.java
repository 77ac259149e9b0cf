/*
 * Exposes REST endpoints under /azure-resources that read Azure DevOps work item types, work items
 * and projects, and create work items, for the signed-in user acting in a named account. Each
 * handler follows the same path: look up the connected user, let
 * QacoverageUtils.checkUserAccountValidity reject access to the account, load the connection by
 * UUID and confirm it belongs to that account, then call AzureDevopsApiService. On an API 401 or
 * any FeignException the handler calls refreshToken and retries the API call once, outside the
 * try, so a failing retry propagates out of the method. Other API errors keep their own status,
 * IndexOutOfBoundsException becomes 401 and any other exception becomes 400 INVALID_DATA. The add
 * endpoint also checks the project and the request body, and requires the project to be linked to
 * the connection.
 */
package com.ralvetro.qacoverage.rest.integration.azure;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnectionProject;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsControllerResponseMessages;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsProjectData;
import com.ralvetro.qacoverage.rest.integration.azure.dto.AzureDevopsProjectsListData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.azure.AzureDevopsConnectionService;
import com.ralvetro.qacoverage.service.integration.azure.api.AzureDevopsApiException;
import com.ralvetro.qacoverage.service.integration.azure.api.AzureDevopsApiService;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsReturnedNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemTypeListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemsListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.NativeAzureDevopsWorkItemSubmutData;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.user.UserService;

import feign.FeignException;

import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/azure-resources")
@CrossOrigin("*")
public class AzureResourcesController {

	@Autowired
	UserService userService;

	@Autowired
	AccountService accountService;

	/**
	 * Used by the work-item-types, work-items and project-list endpoints to load connections.
	 */
	@Autowired
	AzureDevopsConnectionService azureDevopsConnectionService;

	/**
	 * Same service type as the field above; the add-work-item and single-project endpoints read
	 * connections through this one instead.
	 */
	@Autowired
	AzureDevopsConnectionService azureConnectionService;

	@Autowired
	AzureDevopsApiService azureApiService;
	
	@Autowired
	ProjectService projectService;

	/**
	 * Returns the work item types of one Azure project, reached through a connection owned by the
	 * account; the native DTO from the API service is sent back as is.
	 */
	@ApiOperation(value = "Get all azure work items Types by connection & account per page")
	@PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT')")
	@GetMapping(value = "/work-item-types/account/{accountName}/azure-connection/{azureConnectionId}/azure-project/{azureProjectId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAllAzureWorkItemTypesPerConnection(@PathVariable String accountName,
			@PathVariable String azureConnectionId, @PathVariable String azureProjectId) throws Exception {

		// Initialised to null because the catch blocks pass it to refreshToken, and Java requires
		// it to be definitely assigned there even when the failure happened before the lookup.
		AzureDevopsConnection azureConnection = null;
		// Left unassigned on purpose: every path that reaches the final return either sets it in
		// the try or sets it in a retry branch, while every other catch returns first.
		AzureDevopsWorkItemTypeListNativeDTO azureWorkItemTypes;
		ResponseEntity userAccountValidity;
		try {

			User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

			userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					accountService.getByName(accountName));

			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			// A malformed id makes UUID.fromString throw IllegalArgumentException, which falls to
			// the generic catch and yields 400 INVALID_DATA rather than 404.
			azureConnection = azureDevopsConnectionService.get(UUID.fromString(azureConnectionId));

			// A connection that exists but belongs to another account is answered exactly like a
			// missing one, with 404 AZURE_CONNECTION_NOT_FOUND.
			if (azureConnection == null
					|| !azureConnection.getAccount().getId().equals(accountService.getByName(accountName).getId())) {
				return new ResponseEntity<>(
						new MessageResponseData(AzureControllerResponseMessages.AZURE_CONNECTION_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			azureWorkItemTypes = azureApiService.getWorkItemsTypes(azureConnection, azureProjectId);

		} catch (AzureDevopsApiException exception) {
			// retry once check if it unauthorized
			if (exception.getStatus() == HttpStatus.UNAUTHORIZED) {
				// Retry path for a 401 from the API: refresh the connection's token, then repeat
				// the same call; anything it throws escapes this method.
				azureApiService.refreshToken(azureConnection);
				azureWorkItemTypes = azureApiService.getWorkItemsTypes(azureConnection, azureProjectId);
			} else {
				// Non-401 API errors are passed through with the exception's own message and HTTP
				// status.
				return new ResponseEntity<>(new MessageResponseData(exception.getMessage()), exception.getStatus());
			}
		} catch (FeignException exc) {
			// retry once to generate refresh token
			azureApiService.refreshToken(azureConnection);
			azureWorkItemTypes = azureApiService.getWorkItemsTypes(azureConnection, azureProjectId);
		} catch (IndexOutOfBoundsException exc) {
			// Any IndexOutOfBoundsException raised in the try block is reported to the client as
			// 401 UNAUTHORIZED.
			return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.UNAUTHORIZED.name()),
					HttpStatus.UNAUTHORIZED);
		} catch (Exception exception) {
			// Catch-all for everything not handled above, including bad UUIDs, mapped to 400
			// INVALID_DATA.
			return new ResponseEntity(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<>(azureWorkItemTypes, HttpStatus.OK);
	}

	/**
	 * Function: Add Azure Work Item
	 * 
	 * @param : Work item basic info
	 * @param : accountName : current account
	 * @param : azureConnectionId : selected azureConnection param
	 * @param : project id
	 * @return : ResponseEntity with the created work item or an error message with
	 *         status code
	 * @Doing
	 * @Checking for authorities
	 * @Checking for user allowed to access the account
	 * @Checking for valid input for the method
	 * @Checking requested azure connection is linked to the project
	 * @Send to azure api service to add azure work item
	 * 
	 * @Exceptions
	 * @Azure api services exception, 401 UnAuthorized
	 * @Azure api services exception
	 * @Feign exception, retried once after refreshing the token
	 * @Index out of bounds exception, returned as unauthorized
	 * @Any other exception, returned as invalid data
	 */
	@ApiOperation(value = "Add azure work item")
	@PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT')")
	@PostMapping(value = "/work-item/add/account/{accountName}/azure-connection/{azureConnectionId}/project/{projectId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity AddAzureWorkItem(@RequestBody NativeAzureDevopsWorkItemSubmutData nativeAzureDevopsWorkItem,
			@PathVariable String accountName, @PathVariable String azureConnectionId, @PathVariable String projectId)
			throws Exception {

		// Unlike the GET handlers, the user lookup and account check here run before the try, so
		// exceptions from them are not mapped to 400 and leave the method.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));

		if (userAccountValidity != null) {
			return userAccountValidity;
		}

		Project project;
		AzureDevopsConnection azureConnection = null;
		AzureDevopsReturnedNativeDTO azureWorkItemNativeDTO;
		try {

			// Both ids are parsed inside the try, so a malformed projectId or azureConnectionId
			// ends as 400 INVALID_DATA.
			project = projectService.get(UUID.fromString(projectId));

			azureConnection = azureConnectionService.get(UUID.fromString(azureConnectionId));

			// Validation must run before getAzureDevopsConnectionProject, because that helper
			// dereferences both project and azureConnection without null checks; a non-null
			// response here guarantees neither is null.
			ResponseEntity validationResponse = getValidationResponse(nativeAzureDevopsWorkItem, project,
					azureConnection, accountService.getByName(accountName));

			if (validationResponse != null) {
				return validationResponse;
			}

			AzureDevopsConnectionProject azureConnectionProject = getAzureDevopsConnectionProject(project,
					azureConnection);

			// The project and connection are both valid for the account but not linked to each
			// other, which is reported as 400 INVALID_DATA rather than 404.
			if (azureConnectionProject == null) {
				return new ResponseEntity<>(
						new MessageResponseData(AzureDevopsControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			}

			// Only reached once the account, project, connection, body and link checks have all
			// passed.
			azureWorkItemNativeDTO = azureApiService.addAzureWorkItem(azureConnection, nativeAzureDevopsWorkItem);

		} catch (AzureDevopsApiException exception) {
			exception.printStackTrace();
			// retry once check if it unauthorized
			if (exception.getStatus() == HttpStatus.UNAUTHORIZED) {
				azureApiService.refreshToken(azureConnection);
				// Same one-shot retry as the GET handlers; the body is resent unchanged after the
				// token refresh.
				azureWorkItemNativeDTO = azureApiService.addAzureWorkItem(azureConnection, nativeAzureDevopsWorkItem);
			} else {
				return new ResponseEntity<>(new MessageResponseData(exception.getMessage()), exception.getStatus());
			}
		} catch (FeignException exc) {
			exc.printStackTrace();
			// retry once to generate refresh token
			azureApiService.refreshToken(azureConnection);
			azureWorkItemNativeDTO = azureApiService.addAzureWorkItem(azureConnection, nativeAzureDevopsWorkItem);
		} catch (IndexOutOfBoundsException exc) {
			exc.printStackTrace();
			return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.UNAUTHORIZED.name()),
					HttpStatus.UNAUTHORIZED);
		} catch (Exception exception) {
			exception.printStackTrace();
			return new ResponseEntity(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<>(azureWorkItemNativeDTO, HttpStatus.OK);
	}

	/**
	 * Linear scan of the connection's linked projects, returning the first whose project id
	 * matches, or null when none does or the list is empty. Ids are compared by their string
	 * forms, so the match does not depend on how the id type implements equals.
	 */
	private AzureDevopsConnectionProject getAzureDevopsConnectionProject(Project project,
			AzureDevopsConnection azureConnection) {

		for (AzureDevopsConnectionProject aCP : azureConnection.getAzureConnectionProjects()) {
			if (aCP.getProject().getId().toString().equals(project.getId().toString())) {
				return aCP;
			}
		}
		return null;
	}

	/**
	 * Returns null when the input is acceptable, otherwise the error response for the first failed
	 * check.
	 */
	private ResponseEntity getValidationResponse(NativeAzureDevopsWorkItemSubmutData nativeAzureDevopsWorkItem,
			Project project, AzureDevopsConnection azureConnection, Account account) {

		// Checks run in a fixed order, project, then connection, then body, and the first failure
		// wins: a missing project together with an empty body yields 404 PROJECT_NOT_FOUND, not
		// 400.
		if (project == null || !project.getAccount().getId().equals(account.getId())) {
			return new ResponseEntity<>(
					new MessageResponseData(AzureDevopsControllerResponseMessages.PROJECT_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		}

		if (azureConnection == null || !azureConnection.getAccount().getId().equals(account.getId())) {
			return new ResponseEntity<>(
					new MessageResponseData(AzureControllerResponseMessages.AZURE_CONNECTION_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		}

		// if body is not valid
		if (nativeAzureDevopsWorkItem == null || nativeAzureDevopsWorkItem.getTitle() == null
				|| nativeAzureDevopsWorkItem.getWorkItemType() == null) {
			return new ResponseEntity<>(
					new MessageResponseData(AzureDevopsControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return null;
	}

	/**
	 * Fetches specific work items by numeric id through a connection owned by the account,
	 * returning the native list DTO unchanged.
	 */
	@ApiOperation(value = "Get all azure work items by connection & account per page & ids")
	@PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT')")
	@GetMapping(value = "/work-items/account/{accountName}/azure-connection/{azureConnectionId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAllAzureWorkItemTypesPerConnectionWithNoProject(@PathVariable String accountName,
			@PathVariable String azureConnectionId, @RequestParam(required = true, value = "ids") String ids)
			throws Exception {

		AzureDevopsConnection azureConnection = null;
		AzureDevopsWorkItemsListNativeDTO azureWorkItems;
		// Set to null for the same reason as azureConnection: the catch blocks read it on the
		// retry path.
		List<Integer> workItemsIds = null;
		ResponseEntity userAccountValidity;

		try {

			// The ids parameter is a comma-separated list such as "3,17,42", giving [3, 17, 42].
			// Parsing happens before the user and account checks, and any token that is not a
			// plain integer, such as "3, 17" with a space or "3,x", throws NumberFormatException,
			// which the generic catch turns into 400 INVALID_DATA.
			workItemsIds = Arrays.asList(ids.split(",")).stream().map(el -> Integer.parseInt(el))
					.collect(Collectors.toList());

			User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

			userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					accountService.getByName(accountName));

			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			azureConnection = azureDevopsConnectionService.get(UUID.fromString(azureConnectionId));

			if (azureConnection == null
					|| !azureConnection.getAccount().getId().equals(accountService.getByName(accountName).getId())) {
				return new ResponseEntity<>(
						new MessageResponseData(AzureControllerResponseMessages.AZURE_CONNECTION_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// workItemsIds is always non-null here because parsing either completed above or
			// jumped to the generic catch.
			azureWorkItems = azureApiService.getWorkItems(azureConnection, workItemsIds);

		} catch (AzureDevopsApiException exception) {
			// retry once check if it unauthorized
			if (exception.getStatus() == HttpStatus.UNAUTHORIZED) {
				azureApiService.refreshToken(azureConnection);
				azureWorkItems = azureApiService.getWorkItems(azureConnection, workItemsIds);
			} else {
				return new ResponseEntity<>(new MessageResponseData(exception.getMessage()), exception.getStatus());
			}
		} catch (FeignException exc) {
			// retry once to generate refresh token
			azureApiService.refreshToken(azureConnection);
			// The retry reuses the already parsed id list, so ids are not parsed a second time.
			azureWorkItems = azureApiService.getWorkItems(azureConnection, workItemsIds);
		} catch (IndexOutOfBoundsException exc) {
			return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.UNAUTHORIZED.name()),
					HttpStatus.UNAUTHORIZED);
		} catch (Exception exception) {
			return new ResponseEntity(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<>(azureWorkItems, HttpStatus.OK);
	}
	
	/**
	 * Get all azure project associated to connection
	 * 
	 * @param : accountName : current account
	 * @param : azureConnectionId : selected azure connection
	 * @param : page number to view
	 * @param : number of elements per page
	 * @return : List of associated AZURE project
	 * 
	 * @flow : check for user authority and existance
	 * @flow : retrive connection and check for if existing 
	 * @flow : search all projects per page in azure api using services
	 * @flow : Return nativeAzureProjects
	 */
	@ApiOperation(value = "Get all azure projects by connection & account per page")
	@PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT')")
	@GetMapping(value = "/project/account/{accountName}/azure-connection/{azureConnectionId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAllAzureProjectsByConnectionAndAccountPerPage(@PathVariable String accountName,
			@PathVariable String azureConnectionId, @RequestParam(required = true) int page,
			@RequestParam(required = true) int limit) throws Exception {

		// Returns one page of the Azure projects visible through the connection, wrapped in
		// AzureDevopsProjectsListData.
		AzureDevopsConnection azureConnection = null;
		AzureDevopsProjectListNativeDTO nativeAzureProjects;
		ResponseEntity userAccountValidity;
		try {

			User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

			userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					accountService.getByName(accountName));

			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			azureConnection = azureDevopsConnectionService.get(UUID.fromString(azureConnectionId));

			if (azureConnection == null
					|| !azureConnection.getAccount().getId().equals(accountService.getByName(accountName).getId())) {
				return new ResponseEntity<>(
						new MessageResponseData(AzureControllerResponseMessages.AZURE_CONNECTION_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			// The caller's page number is lowered by one before the service sees it: page=1 with
			// limit=20 calls getAllProjects(connection, 20, 0). page and limit are passed
			// otherwise unchecked.
			nativeAzureProjects = azureApiService.getAllProjects(azureConnection, limit, page - 1);

		} catch (AzureDevopsApiException exception) {
			// retry once check if it unauthorized
			if (exception.getStatus() == HttpStatus.UNAUTHORIZED) {
				azureApiService.refreshToken(azureConnection);
				// The retry sends the same limit and shifted page as the first attempt.
				nativeAzureProjects = azureApiService.getAllProjects(azureConnection, limit, page - 1);
			} else {
				return new ResponseEntity<>(new MessageResponseData(exception.getMessage()), exception.getStatus());
			}
		} catch (FeignException exc) {
			// retry once to generate refresh token
			azureApiService.refreshToken(azureConnection);
			nativeAzureProjects = azureApiService.getAllProjects(azureConnection, limit, page - 1);
		} catch (IndexOutOfBoundsException exc) {
			return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.UNAUTHORIZED.name()),
					HttpStatus.UNAUTHORIZED);
		} catch (Exception exception) {
			return new ResponseEntity(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Unlike the work item endpoints, the native result is wrapped in a response DTO before
		// being returned.
		return new ResponseEntity<>(new AzureDevopsProjectsListData(nativeAzureProjects), HttpStatus.OK);
	}

	/**
	 * Returns a single Azure project looked up by its Azure-side id through a connection owned by
	 * the account.
	 */
	@ApiOperation(value = "Get Azure Project By connectionId, Account")
	@PreAuthorize("hasAnyAuthority('**','***', 'VIEW_PROJECT')")
	@GetMapping(value = "/project/account/{accountName}/azure-connection/{connectionId}/azure-project/{azureProjectId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getAzureProjectById(@PathVariable String accountName, @PathVariable String connectionId,
			@PathVariable String azureProjectId) throws Exception {
		
		// Resolved before the try, so a failure here propagates instead of being turned into a
		// 400.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		AzureDevopsConnection azureConnection = null;
		AzureDevopsProjectNativeDTO nativeAzureProject;
		ResponseEntity userAccountValidity; 
	
		
		try {
			userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					accountService.getByName(accountName));

			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			// A malformed connectionId throws inside the try and ends as 400 INVALID_DATA.
			azureConnection = azureConnectionService.get(UUID.fromString(connectionId));

			if (azureConnection == null
					|| !azureConnection.getAccount().getId().equals(accountService.getByName(accountName).getId())) {
				return new ResponseEntity<>(
						new MessageResponseData(AzureControllerResponseMessages.AZURE_CONNECTION_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			// azureProjectId is passed as a raw string; no format check is done before the API
			// call.
			nativeAzureProject = azureApiService.getAzureApiProject(azureConnection,
					azureProjectId);

		} catch (AzureDevopsApiException exception) {
			// retry once check if it unauthorized
			if (exception.getStatus() == HttpStatus.UNAUTHORIZED) {
				azureApiService.refreshToken(azureConnection);
				nativeAzureProject = azureApiService.getAzureApiProject(azureConnection, azureProjectId);;
			} else {
				return new ResponseEntity<>(new MessageResponseData(exception.getMessage()), exception.getStatus());
			}
		} catch (FeignException exc) {
			// retry once to generate refresh token
			azureApiService.refreshToken(azureConnection);
			// Same single retry after a token refresh; a second failure escapes the method.
			nativeAzureProject = azureApiService.getAzureApiProject(azureConnection, azureProjectId);;
		} catch (IndexOutOfBoundsException exc) {
			return new ResponseEntity<>(new MessageResponseData(AzureControllerResponseMessages.UNAUTHORIZED.name()),
					HttpStatus.UNAUTHORIZED);
		} catch (Exception exception) {
			return new ResponseEntity(new MessageResponseData(AzureControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The native project is wrapped in AzureDevopsProjectData before being sent with 200 OK.
		return new ResponseEntity<>(new AzureDevopsProjectData(nativeAzureProject), HttpStatus.OK);
	}
}
