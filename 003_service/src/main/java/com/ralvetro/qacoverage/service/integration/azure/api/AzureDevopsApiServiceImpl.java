/*
 * Calls the Azure DevOps REST API for a stored connection. Each public method builds a new Feign
 * client over OkHttp with a Jackson decoder and AzureErrorDecoder, so HTTP errors surface as the
 * exceptions that decoder returns. Every method except refreshToken targets the connection's
 * server URL with "vssps." removed and passes the connection's access token. refreshToken is the
 * only method that changes the connection: it replaces both tokens and saves the connection, so
 * callers should go on with the connection it returns. getWorkItemsTypes makes two calls: it finds
 * the project's process first, then asks for that process's work item types.
 */
package com.ralvetro.qacoverage.service.integration.azure.api;

import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.service.integration.azure.AzureDevopsConnectionService;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureAuthSubmitData;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevOpsNativeWorkItemField;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsAuthDataNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProcessItemNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProcessListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsProjectNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsReturnedNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsStatesListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemTypeListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemsListNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureWorkItemsSubmitData;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.NativeAzureDevopsWorkItemSubmutData;
import com.ralvetro.qacoverage.service.util.azure.AzureEndpointClient;

import feign.Feign;
import feign.Logger;
import feign.form.FormEncoder;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.okhttp.OkHttpClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose configuration fields are shared by all calls; each call keeps its own
 * client and query map, so calls share no other state.
 */
@Service
public class AzureDevopsApiServiceImpl implements AzureDevopsApiService {
	/**
	 * Injected from configuration and sent as the redirect value in the refresh-token form.
	 */
	@Value("${azureDevops.redirect_uri}")
	private String redirectUrl;

	@Value("${azureDevops.client_assertion_type}")
	private String clientAssertionType;

	/**
	 * Injected from configuration and sent as the client assertion in the refresh-token form, next
	 * to clientAssertionType.
	 */
	@Value("${azureDevops.client_assertion}")
	private String clientAssertion;

	/**
	 * Full token endpoint; refreshToken strips "/oauth2/token" from it to get the client's base
	 * URL.
	 */
	@Value("${azureDevops.auth_url}")
	private String authUrl;

	/**
	 * Used only to save the connection after its tokens are refreshed.
	 */
	@Autowired
	AzureDevopsConnectionService azureConnectionService;

	/**
	 * Fetches every project in one request and returns the same DTO with its value list cut down
	 * to the requested page, each project carrying a built URL.
	 */
	@Override
	public AzureDevopsProjectListNativeDTO getAllProjects(AzureDevopsConnection azureDevopsConnection, int limit,
			int page) throws Exception {
		HashMap<String, Object> queryMap = new HashMap<String, Object>();
		// API version
		queryMap.put("api-version", 6.0f);
		queryMap.put("getDefaultTeamImageUrl", true);

		String serverUrl = azureDevopsConnection.getAzureDevopsConnectionAuthorization().getServerUrl().replace("vssps.",
				"");
		AzureEndpointClient client = Feign.builder().decoder(new JacksonDecoder()).logLevel(Logger.Level.BASIC)
				.client(new OkHttpClient()).logger(new Logger.JavaLogger("Azure.logger"))
				.errorDecoder(new AzureErrorDecoder()).target(AzureEndpointClient.class, serverUrl);

		// All projects are fetched and paged in memory. The page is zero-based and ends at
		// min(page*limit+limit, size). With 25 projects and limit 10, page 2 gives items 20..24 (5
		// items). Page 3 starts at 30, past the size, and gives an empty page. A negative page or
		// limit makes subList throw IndexOutOfBoundsException.
		AzureDevopsProjectListNativeDTO azureProjects = client.getProjects(
				azureDevopsConnection.getAzureDevopsConnectionAuthorization().getAccessToken(), queryMap);
		// Seperate values by page
		List<AzureDevopsProjectNativeDTO> azureProjectSlice = azureProjects.getValue().subList(
				Math.min(page * limit, azureProjects.getValue().size()),
				page * limit + limit > azureProjects.getValue().size() ? azureProjects.getValue().size()
						: page * limit + limit);
		// Add URL attribute
		for (int i = 0; i < azureProjectSlice.size(); i++) {
			// The project name is appended as-is, without URL encoding, so a name with spaces
			// gives a URL with raw spaces.
			azureProjectSlice.get(i).setUrl(serverUrl + "/" + azureProjectSlice.get(i).getName());
		}
		// The value becomes a subList view backed by the fetched list, not a copy.
		azureProjects.setValue(azureProjectSlice);
		return azureProjects;
	}

	@Override
	public AzureDevopsProjectNativeDTO getAzureApiProject(AzureDevopsConnection azureConnection, String azureProjectId)
			throws Exception {
		HashMap<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put("api-version", 6.0f);

		String serverUrl = azureConnection.getAzureDevopsConnectionAuthorization().getServerUrl().replace("vssps.", "");
		AzureEndpointClient client = Feign.builder().decoder(new JacksonDecoder()).logLevel(Logger.Level.BASIC)
				.client(new OkHttpClient()).logger(new Logger.JavaLogger("Azure.logger"))
				.errorDecoder(new AzureErrorDecoder()).target(AzureEndpointClient.class, serverUrl);

		// Project lookup by id; getDefaultTeam() below must return a team, or building the avatar
		// URL throws a NullPointerException.
		AzureDevopsProjectNativeDTO azureProject = client.getProjectById(
				azureConnection.getAzureDevopsConnectionAuthorization().getAccessToken(), queryMap, azureProjectId);
		// Add DefaultTeamImageUrl attribute
		azureProject.setDefaultTeamImageUrl(
				serverUrl + "/_apis/GraphProfile/MemberAvatars/" + azureProject.getDefaultTeam().getId()
						+ "?overrideDisplayName=" + URLEncoder.encode(azureProject.getName(), StandardCharsets.UTF_8.toString())
						+ "&size=2");
		// Add Projet URL attribute
		azureProject.setUrl(serverUrl + "/" + azureProject.getName());
		// Returns the fetched DTO with the two URL fields added; nothing is cached.
		return azureProject;
	}

	@Override
	public AzureDevopsConnection refreshToken(AzureDevopsConnection azureConnection) throws Exception {
		// Builds the refresh grant: grant type "refresh_token", the configured assertion type,
		// redirect URL and client assertion, plus the connection's current refresh token.
		AzureAuthSubmitData dataToSubmit = new AzureAuthSubmitData("refresh_token", clientAssertionType, redirectUrl,
				azureConnection.getAzureDevopsConnectionAuthorization().getRefreshToken(), clientAssertion);
		// The form encoder sends the grant as a form body. The refresh goes to the token URL's
		// host (azureDevops.auth_url), not to the connection's server URL.
		AzureEndpointClient client = Feign.builder().encoder(new FormEncoder(new JacksonEncoder()))
				.decoder(new JacksonDecoder()).logLevel(Logger.Level.BASIC).client(new OkHttpClient())
				.logger(new Logger.JavaLogger("Azure.logger")).errorDecoder(new AzureErrorDecoder())
				.target(AzureEndpointClient.class, authUrl.replace("/oauth2/token", ""));

		// On an error response the decoder's exception is thrown here, before either token is
		// overwritten, so the connection stays as it was.
		AzureDevopsAuthDataNativeDTO azureAuthData = client.refreshToken(dataToSubmit);
		azureConnection.getAzureDevopsConnectionAuthorization().setAccessToken(azureAuthData.getAccess_token());
		// The refresh token is replaced too, so the old one must not be reused after this call.
		azureConnection.getAzureDevopsConnectionAuthorization().setRefreshToken(azureAuthData.getRefresh_token());
		// Returns the saved connection rather than the argument.
		return azureConnectionService.save(azureConnection);

	}

	@Override
	public AzureDevopsReturnedNativeDTO addAzureWorkItem(AzureDevopsConnection azureConnection,
			NativeAzureDevopsWorkItemSubmutData nativeAzureDevopsWorkItem) throws Exception {
		String serverUrl = azureConnection.getAzureDevopsConnectionAuthorization().getServerUrl().replace("vssps.", "");
		AzureEndpointClient client = Feign.builder().decoder(new JacksonDecoder()).encoder(new JacksonEncoder())
				.logLevel(Logger.Level.BASIC).client(new OkHttpClient()).logger(new Logger.JavaLogger("Azure.logger"))
				.errorDecoder(new AzureErrorDecoder()).target(AzureEndpointClient.class, serverUrl);
		// The body holds just two field entries, title then description; the project id and work
		// item type travel as separate call arguments.
		List<AzureDevOpsNativeWorkItemField> azureWorkItemFields = new ArrayList<AzureDevOpsNativeWorkItemField>();
		
		azureWorkItemFields.add(new AzureDevOpsNativeWorkItemField("/fields/System.Title", nativeAzureDevopsWorkItem.getTitle()));
		azureWorkItemFields.add(new AzureDevOpsNativeWorkItemField("/fields/System.Description", nativeAzureDevopsWorkItem.getDescription()));

		// JacksonEncoder serializes the field list as JSON; the returned DTO is whatever the API
		// sends back for the created item.
		return client.addWorkItem(azureWorkItemFields, azureConnection.getAzureDevopsConnectionAuthorization().getAccessToken(),
				nativeAzureDevopsWorkItem.getAzureProjectId(), nativeAzureDevopsWorkItem.getWorkItemType());

	}

	@Override
	public AzureDevopsWorkItemsListNativeDTO getWorkItems(AzureDevopsConnection azureConnection,
			List<Integer> workItemsIds) throws Exception {
		String serverUrl = azureConnection.getAzureDevopsConnectionAuthorization().getServerUrl().replace("vssps.", "");
		AzureEndpointClient client = Feign.builder().decoder(new JacksonDecoder()).encoder(new JacksonEncoder())
				.logLevel(Logger.Level.BASIC).client(new OkHttpClient()).logger(new Logger.JavaLogger("Azure.logger"))
				.errorDecoder(new AzureErrorDecoder()).target(AzureEndpointClient.class, serverUrl);
		HashMap<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put("api-version", "6.0");
		// The ids are wrapped in one request body; no project is given, so ids from any project of
		// the organization can be asked for in one call.
		AzureWorkItemsSubmitData aSD = new AzureWorkItemsSubmitData(workItemsIds);

		return client.getWorkItemsWithNoProject(aSD, azureConnection.getAzureDevopsConnectionAuthorization().getAccessToken(), queryMap);
	}

	@Override
	public AzureDevopsWorkItemTypeListNativeDTO getWorkItemsTypes(AzureDevopsConnection azureConnection,
			String projectId) throws Exception {
		// Remains null until some process lists the project; checked after the loop.
		String typeId = null;
		String serverUrl = azureConnection.getAzureDevopsConnectionAuthorization().getServerUrl().replace("vssps.", "");
		AzureEndpointClient client = Feign.builder().decoder(new JacksonDecoder())
				.logLevel(Logger.Level.BASIC).client(new OkHttpClient()).logger(new Logger.JavaLogger("Azure.logger"))
				.errorDecoder(new AzureErrorDecoder()).target(AzureEndpointClient.class, serverUrl);
		// Reuses this method's client, so only one client is built for both requests.
		AzureDevopsProcessListNativeDTO processList = getProcessList(azureConnection, client);

		for (AzureDevopsProcessItemNativeDTO process : processList.getValue()) {
			// Processes with a null or empty project list are skipped.
			if (process.getProjects() != null && process.getProjects().size() > 0)
				for (AzureDevopsProjectNativeDTO project : process.getProjects()) {
					if (projectId.equals(project.getId())) {
						typeId = process.getTypeId();
						// The break ends only the inner loop, so the outer loop goes on; if two
						// processes list the project, the later one's type id is kept.
						break;
					}
				}
		}
		// A plain Exception is thrown here, not one from AzureErrorDecoder, when no process lists
		// the project.
		if (typeId == null)
			throw new Exception("ProcessType not found");	
		HashMap<String, Object> queryMap = new HashMap<String, Object>();
		// The process work item type call is sent with the preview API version.
		queryMap.put("api-version", "6.0-preview.2");
		return client.getWorkItemTypes(azureConnection.getAzureDevopsConnectionAuthorization().getAccessToken(), typeId, queryMap);
	}

	@Override
	public AzureDevopsStatesListNativeDTO getAzureStatesByWorkItemType(AzureDevopsConnection azureConnection,
			String projectName, String workItemName) throws Exception {
		HashMap<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put("api-version", "6.0-preview.1");
		String serverUrl = azureConnection.getAzureDevopsConnectionAuthorization().getServerUrl().replace("vssps.", "");
		AzureEndpointClient client = Feign.builder().decoder(new JacksonDecoder())
				.logLevel(Logger.Level.BASIC).client(new OkHttpClient()).logger(new Logger.JavaLogger("Azure.logger"))
				.errorDecoder(new AzureErrorDecoder()).target(AzureEndpointClient.class, serverUrl);

		// Project and work item type are looked up by name, not by id, and sent as given.
		return client.getStatesByWorkItem(azureConnection.getAzureDevopsConnectionAuthorization().getAccessToken(),projectName,workItemName, queryMap);
		
	}
	
	/**
	 * Lists the organization's processes with their projects expanded, which getWorkItemsTypes
	 * needs to match a project id to a process.
	 */
	private AzureDevopsProcessListNativeDTO getProcessList(AzureDevopsConnection azureConnection, AzureEndpointClient client) throws Exception {
		HashMap<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put("api-version", "6.0-preview.2");
		queryMap.put("$expand", "projects");
		return client.getProcesses(azureConnection.getAzureDevopsConnectionAuthorization().getAccessToken(), queryMap);
	}
}
