/*
 * Exposes REST endpoints under /jira-resources that read projects, issues and issue types through
 * a stored JiraConnection and create a new issue through it. Each handler runs the same steps in
 * order: look up the logged-in user, check that user against the account named in the path, load
 * the connection by UUID and require it to belong to that account, then call JiraAPIService and
 * wrap its result in a ResponseEntity. A JiraApiException thrown inside a handler's try block is
 * answered with the status and message it carries, and any other exception caught there becomes
 * 400 with INVALID_DATA. The create endpoint first checks the local project and the request body
 * through two private helpers.
 */
package com.ralvetro.qacoverage.rest.integration.jira;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnectionProject;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraProject;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraControllerResponseMessages;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraIssueData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.jira.JiraConnectionProjectService;
import com.ralvetro.qacoverage.service.integration.jira.JiraConnectionService;
import com.ralvetro.qacoverage.service.integration.jira.JiraLinkService;
import com.ralvetro.qacoverage.service.integration.jira.JiraProjectService;
import com.ralvetro.qacoverage.service.jira.JiraAPIService;
import com.ralvetro.qacoverage.service.jira.native_dto.IssuesSearchResults;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraDescription;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssue;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssueType;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraProject;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraProjectsDataList;
import com.ralvetro.qacoverage.service.jira.native_dto.PageBeanProject;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.util.jira.JiraApiException;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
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

/**
 * Every endpoint answers with a ResponseEntity: a result body with 200, or a MessageResponseData
 * holding an enum name such as JIRA_CONNECTION_NOT_FOUND paired with the matching HTTP status.
 */
@RestController
@RequestMapping("/jira-resources")
@CrossOrigin(value="*")
public class JiraResourcesController {

    /**
     * Spring injects these collaborators. The handlers read from them but keep no state of their
     * own between requests.
     */
    @Autowired JiraConnectionService jiraConnectionService;
    @Autowired AccountService accountService;
    @Autowired UserService userService;
    @Autowired JiraAPIService jiraApiService;
    @Autowired ProjectService projectService;
    @Autowired JiraConnectionProjectService jiraConnectionProjectService;
    @Autowired JiraProjectService jiraProjectService;
    @Autowired JiraLinkService jiraLinkService;
    
    @ApiOperation("Get Jira Project By connectionId, Account")
    @PreAuthorize("hasAnyAuthority('**','***', 'VIEW_PROJECT')")
    @GetMapping(value="/project/account/{accountName}/jira-connection/{connectionId}/jira-project/{jiraProjectId}", produces="application/json")
    public ResponseEntity<?> getJiraProjectById(@PathVariable String accountName, @PathVariable String connectionId,@PathVariable Long jiraProjectId) throws Exception
    {
        // The user is looked up before the try block, so an exception thrown here is not turned
        // into INVALID_DATA and leaves the method as is.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser()) ;
        
        try
        {
            // A non-null result from checkUserAccountValidity is a finished error response and is
            // returned unchanged. Null means the user may act on this account and processing
            // continues.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,accountService.getByName(accountName));
            if (userAccountValidity != null)
                return userAccountValidity;
            
            // A malformed connectionId makes UUID.fromString throw IllegalArgumentException, which
            // the generic catch turns into 400 INVALID_DATA.
            JiraConnection jiraConnection = jiraConnectionService.get(UUID.fromString(connectionId));
            // A missing connection and a connection owned by a different account get the same 404.
            // A caller therefore cannot tell whether another account's connection exists.
            if(jiraConnection == null || !jiraConnection.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            
            // The project is fetched live from the remote service using the connection's stored
            // settings. The native DTO is returned as is, with no local mapping.
            NativeJiraProject jiraProject = jiraApiService.getJiraApiProject(jiraConnection, jiraProjectId);

            return new ResponseEntity<>(jiraProject, HttpStatus.OK);
        }
        catch(JiraApiException exception)
        {
            // JiraApiException carries its own HTTP status and message, so the remote service's
            // failure status is passed through to the client instead of a fixed code.
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(exception.getErrorMessage()), exception.getStatus());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // Any other failure in the try block, such as a bad UUID or a null returned by a
            // lookup, is reported as 400 INVALID_DATA.
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }         
    }
    
    /**
     * Returns the remote issue together with the local JiraLink that ties it to a topic.
     */
    @ApiOperation("Get Jira Issue By id, Account And Topic Id")
    @PreAuthorize("hasAnyAuthority('**','***', 'VIEW_PROJECT')")
    @GetMapping(value="/issue/{issueId}/account/{accountName}/jira-connection/{jiraConnectionId}/topic/{topicId}", produces="application/json")
    public ResponseEntity<?> getJiraIssueByIdAndTopicId(@PathVariable String accountName, @PathVariable Long  issueId , @PathVariable String jiraConnectionId, @PathVariable String topicId)
    {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser()) ;
        
        try
        {
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,accountService.getByName(accountName));
            if (userAccountValidity != null)
                return userAccountValidity;
            
            JiraConnection jiraConnection = jiraConnectionService.get(UUID.fromString(jiraConnectionId));
            if(jiraConnection == null || !jiraConnection.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            
            // The remote fetch happens before the link lookup. If the remote call fails, the
            // JiraApiException branch answers and the link is never read.
            NativeJiraIssue jiraIssue = jiraApiService.getJiraApiIssueById(issueId,jiraConnection);
            
            // topicId is parsed here, after the remote call, so a malformed topicId still costs
            // one remote request before it ends in 400 INVALID_DATA.
            JiraLink jiraLink  = jiraLinkService.getByJiraIssueIdAndTopicId(issueId,UUID.fromString(topicId));
            // JiraIssueData is built from three inputs: the remote issue, the link found by issue
            // id and topic id, and the connection.
            JiraIssueData issueData = new JiraIssueData(jiraIssue, jiraLink, jiraConnection);
            
            return new ResponseEntity<>(issueData, HttpStatus.OK);
        }
        catch(JiraApiException exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(exception.getErrorMessage()), exception.getStatus());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }         
    }
    
    /**
     * Returns the raw remote issue only. It does the same checks as the topic variant above but
     * reads no local link.
     */
    @ApiOperation("Get Jira Issue By id")
    @PreAuthorize("hasAnyAuthority('**','***', 'VIEW_PROJECT')")
    @GetMapping(value="/issue/{issueId}/account/{accountName}/jira-connection/{jiraConnectionId}", produces="application/json")
    public ResponseEntity<?> getJiraIssueById(@PathVariable String accountName, @PathVariable Long  issueId , @PathVariable String jiraConnectionId)
    {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser()) ;
        
        try
        {
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,accountService.getByName(accountName));
            if (userAccountValidity != null)
                return userAccountValidity;
            
            JiraConnection jiraConnection = jiraConnectionService.get(UUID.fromString(jiraConnectionId));
            if(jiraConnection == null || !jiraConnection.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            
            NativeJiraIssue jiraIssue = jiraApiService.getJiraApiIssueById(issueId,jiraConnection);

            return new ResponseEntity<>(jiraIssue, HttpStatus.OK);
        }
        catch(JiraApiException exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(exception.getErrorMessage()), exception.getStatus());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }         
    }
    
    /**
     * page is 1-based for the client. limit and the optional search text are passed through
     * unchanged.
     */
    @ApiOperation("Get all Jira projects by connection & account per page")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT')")
    @GetMapping(value = "/project/account/{accountName}/jira-connection/{jiraConnectionId}", produces = "application/json")
    public ResponseEntity getAllJiraProjectsByConnectionAndAccountPerPage(
        @PathVariable String accountName, 
        @PathVariable String jiraConnectionId, 
        @RequestParam(required = true) int page,
        @RequestParam(required = true) int limit,
        @RequestParam(required = false) String search) throws Exception
    {
        try
        {
            // Unlike the single-item getters, this lookup sits inside the try block. An exception
            // thrown here therefore becomes 400 INVALID_DATA.
            User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser()) ;
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,accountService.getByName(accountName));
            if (userAccountValidity != null)
                return userAccountValidity;
            
            JiraConnection jiraConnection = jiraConnectionService.get(UUID.fromString(jiraConnectionId));
            if(jiraConnection == null || !jiraConnection.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            // Converts the client's 1-based page to the 0-based index that getJiraApiProjects
            // receives. For example, page=1 becomes 0 and page=3 becomes 2.
            int selectedPage = page - 1;
            // Passes the fixed string "name" and the optional search text, which may be null when
            // the parameter is omitted.
            PageBeanProject pageBeanProject = jiraApiService.getJiraApiProjects(jiraConnection,selectedPage, limit,"name",search);
            
            // Wraps the PageBeanProject in NativeJiraProjectsDataList before returning it, so the
            // client receives that wrapper's shape and not the raw page bean.
            return new ResponseEntity<>(new NativeJiraProjectsDataList(pageBeanProject), HttpStatus.OK);
        }
        catch(JiraApiException exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(exception.getErrorMessage()), exception.getStatus());

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }
    
    /**
     * Lists the issues of one remote project one page at a time. jiraProjectId names the remote
     * project, not a local Project.
     */
    @ApiOperation("Get all Jira issues by connection & account per page")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT')")
    @GetMapping(value = "/issue/account/{accountName}/jira-connection/{jiraConnectionId}/jira-project/{jiraProjectId}", produces = "application/json")
    public ResponseEntity getAllJiraIssuesByConnectionAndAccountPerPage(
        @PathVariable String accountName, 
        @PathVariable String jiraConnectionId,
        @PathVariable Long jiraProjectId, 
        @RequestParam(required = true) int page,
        @RequestParam(required = true) int limit,
        @RequestParam(required = false) String search) throws Exception
    {
        try
        {
            User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser()) ;
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,accountService.getByName(accountName));
            if (userAccountValidity != null)
                return userAccountValidity;
            
            JiraConnection jiraConnection = jiraConnectionService.get(UUID.fromString(jiraConnectionId));
            if(jiraConnection == null || !jiraConnection.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            
            // Uses the same 1-based to 0-based page shift as the project listing. For example,
            // page=2 with limit=20 asks for index 1.
            int selectedPage = page - 1;
            // The search text comes before the project id in this call's arguments. The
            // IssuesSearchResults object is returned as received, without wrapping.
            IssuesSearchResults issueSearchResults = jiraApiService.getJiraApiIssuesByProject(jiraConnection,selectedPage,limit,search,jiraProjectId);
           
            return new ResponseEntity<>(issueSearchResults, HttpStatus.OK);
        }
        catch(JiraApiException exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(exception.getErrorMessage()), exception.getStatus());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }
    
    /**
     * The projectId path variable is a remote project id kept as a String. It is parsed to a long
     * below.
     */
    @ApiOperation("Get all Jira issue types by jira connection")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT')")
    @GetMapping(value = "/issue-types/account/{accountName}/jira-connection/{jiraConnectionId}/jira-project/{projectId}", produces = "application/json")
    public ResponseEntity getAllJiraIssueTypessByConnectionAndAccount(@PathVariable String accountName, @PathVariable String jiraConnectionId, @PathVariable String projectId) throws Exception
    {
        try
        {
            User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser()) ;
            
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,accountService.getByName(accountName));
            if (userAccountValidity != null)
                return userAccountValidity;

            JiraConnection jiraConnection = jiraConnectionService.get(UUID.fromString(jiraConnectionId));
            if(jiraConnection == null || !jiraConnection.getAccount().getId().equals(accountService.getByName(accountName).getId()))
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // A projectId that is not numeric makes Long.parseLong throw NumberFormatException,
            // which ends in 400 INVALID_DATA. The stream keeps only types whose getSubtask() is
            // false, so subtask types never reach the client.
            List<NativeJiraIssueType> nativeJiraIssueTypes =  jiraApiService.getJiraApiIssueTypes(jiraConnection,Long.parseLong(projectId))
                    .stream().filter(item -> item.getSubtask() == false)
                    .collect(Collectors.toList());
            
            return new ResponseEntity<>(nativeJiraIssueTypes, HttpStatus.OK);
        }
        catch(JiraApiException exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(exception.getErrorMessage()), exception.getStatus());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } 
    }

    /**
     * Creates an issue in the remote tracker. It is allowed only when the local project, the
     * connection and the remote project named in the body are all linked under the named account.
     */
    @ApiOperation("Add Jira issue")
    @PreAuthorize("hasAnyAuthority('**','***','VIEW_PROJECT')")
    @PostMapping(value = "/issue/add/account/{accountName}/jira-connection/{jiraConnectionId}/project/{projectId}", produces = "application/json")
    public ResponseEntity AddJiraIssue(@RequestBody NativeJiraIssue nativeJiraIssue, @PathVariable String accountName, @PathVariable String jiraConnectionId, @PathVariable String projectId) throws Exception
    {
        // Both the user lookup and the account check run outside the try block. Exceptions from
        // them propagate instead of becoming INVALID_DATA.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser()) ;
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,accountService.getByName(accountName));
        if (userAccountValidity != null)
            return userAccountValidity;

        try 
        {
            // Both ids are parsed inside the try block, so a malformed UUID in either one gives
            // 400 INVALID_DATA.
            Project project = projectService.get(UUID.fromString(projectId));
            JiraConnection jiraConnection = jiraConnectionService.get(UUID.fromString(jiraConnectionId));
            
            // The helper checks the project, then the connection, then the body, and returns the
            // first failure it finds. Null means all three passed.
            ResponseEntity validationResponse = getValidationResponse(nativeJiraIssue, project, jiraConnection, accountService.getByName(accountName));
            if (validationResponse != null) return validationResponse;

            // The connection must have a JiraConnectionProject entry for this local project.
            // Without one, the request is rejected with 400 and not 404.
            JiraConnectionProject jiraConnectionProject = getJiraConnectionProject(project, jiraConnection);
            if(jiraConnectionProject == null) 
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            // Finds the local JiraProject record by the remote project id from the body and the
            // link entry's id. This proves the target remote project was registered for this
            // project and connection pair. A body without fields.project makes getProject() null,
            // and the call fails with 400 INVALID_DATA.
            JiraProject jiraProject = jiraProjectService.getByJiraProjectIdAndJiraConnectionProject(
                                                nativeJiraIssue.getFields().getProject().getId(),
                                                jiraConnectionProject.getId());  
            
            if(jiraProject == null) 
                return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            
            // requestDescription is a plain field on the incoming body. When present, it is
            // wrapped in NativeJiraDescription and written into fields.description, which changes
            // the body object before it is sent. When absent, any description already in fields is
            // kept.
            if(nativeJiraIssue.getRequestDescription() != null )
            {
                NativeJiraDescription issueDesc = new NativeJiraDescription(nativeJiraIssue.getRequestDescription());
                nativeJiraIssue.getFields().setDescription(issueDesc);
            }
            
            // The issue returned by addJiraApiIssue is returned to the client in place of the
            // request body.
            NativeJiraIssue newNativeJiraIssue = jiraApiService.addJiraApiIssue(jiraConnection, nativeJiraIssue);
            
            return new ResponseEntity<>(newNativeJiraIssue, HttpStatus.OK);
        } 
        catch(JiraApiException exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(exception.getErrorMessage()), exception.getStatus());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Does a linear scan of the connection's project links and returns the first one whose local
     * project id equals the given project's id. It returns null when none match. Ids are compared
     * as strings, so two links to the same project yield only the earlier one in iteration order.
     */
    private JiraConnectionProject getJiraConnectionProject(Project project, JiraConnection jiraConnection) {
        for(JiraConnectionProject jCP : jiraConnection.getJiraConnectionProject()) {
            if(jCP.getProject().getId().toString().equals(project.getId().toString())) return jCP;           
        } 
        return null;
    }

    /**
     * Returns the first error response found, or null when the project, the connection and the
     * minimum issue fields are all valid for the account.
     */
    private ResponseEntity getValidationResponse(NativeJiraIssue nativeJiraIssue, Project project,
            JiraConnection jiraConnection, Account account) {
        // The project check runs first. A request that has both an unknown project and an empty
        // body gets 404 PROJECT_NOT_FOUND, not 400.
        if(project == null || !project.getAccount().getId().equals(account.getId())) 
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        
        // A connection that exists but belongs to another account gets the same 404 as a missing
        // one.
        if(jiraConnection == null || !jiraConnection.getAccount().getId().equals(account.getId())) 
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.JIRA_CONNECTION_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        
        // Requires only a summary and an issue type inside fields. The remote project in fields is
        // not checked here and is read later by the caller.
        if (nativeJiraIssue == null || 
            nativeJiraIssue.getFields() == null || 
            nativeJiraIssue.getFields().getSummary() == null || 
            nativeJiraIssue.getFields().getIssuetype() == null)
            return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        return null;
    }
    
}
