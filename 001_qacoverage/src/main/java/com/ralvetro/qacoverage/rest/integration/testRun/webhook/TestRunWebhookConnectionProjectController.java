/*
 * Exposes REST endpoints that link one project to one test-run webhook connection, read that link
 * and remove it, all keyed by the project id in the path. Each handler first resolves the
 * connected user and loads the project. It then rejects the call unless the project's account
 * passes the account-validity check, and only after that does it touch any link. The link is a
 * TestRunWebhookConnectionProject stored through its own service. The Project also holds a
 * reference to it and a boolean flag, so every write keeps the two in step. Malformed UUID strings
 * raise IllegalArgumentException, which each handler turns into a 400 with INVALID_DATA.
 */
package com.ralvetro.qacoverage.rest.integration.testRun.webhook;

import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnection;
import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnectionProject;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto.TestRunWebhookConnectionProjectData;
import com.ralvetro.qacoverage.rest.integration.testRun.webhook.dto.TestRunWebhookConnectionResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.integration.testRun.webhook.TestRunWebhookConnectionProjectService;
import com.ralvetro.qacoverage.service.integration.testRun.webhook.TestRunWebhookConnectionService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.ApiOperation;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/test-run-webhook-project-connection")
@CrossOrigin("*")
public class TestRunWebhookConnectionProjectController {
    @Autowired
    private UserService userService;
    @Autowired
    ProjectService projectService;
    @Autowired
    private TestRunWebhookConnectionService testRunWebhookConnectionService;
    @Autowired
    private TestRunWebhookConnectionProjectService testRunWebhookConnectionProjectService;
    @Autowired
    AccountService accountService;

    /**
     * Creates or retargets the project's link to the connection named in the request body, and
     * returns the link id and the connection id. Both the project and the connection must pass the
     * account check against the connected user, so a link cannot join two different accounts.
     */
    @ApiOperation("Associate project to testRunWebhook connection")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
    @PatchMapping(value = "/project/{projectId}", produces = "application/json", consumes = "application/json")
    public ResponseEntity saveTestRunWebhookConnectionProject(@PathVariable String projectId, @RequestBody TestRunWebhookConnectionProjectData testRunWebhookConnectionProjectData) {
        // The user is looked up before the try, so an IllegalArgumentException raised here is not
        // turned into INVALID_DATA.
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TestRunWebhookConnectionProject testRunWebhookConnectionProject = null;
        try {
            // UUID.fromString throws IllegalArgumentException for a path value such as "abc", and
            // the catch below turns that into 400 INVALID_DATA; a well-formed id that matches no
            // project gives 404 PROJECT_NOT_FOUND instead.
            Project project = this.projectService.get(UUID.fromString(projectId));
            if (project == null) {
                return new ResponseEntity(new MessageResponseData((ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name())), HttpStatus.NOT_FOUND);
            }

            // A non-null result is a ready error response from the account check and is returned
            // as it is; null means the user may act on this project's account.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // The connection id comes from the request body and is parsed the same way, so a
            // malformed value here also ends in 400 INVALID_DATA.
            TestRunWebhookConnection testRunWebhookConnection = this.testRunWebhookConnectionService.get(UUID.fromString(testRunWebhookConnectionProjectData.getTestRunWebhookConnectionId()));
            if(testRunWebhookConnection==null){
                return new ResponseEntity(new MessageResponseData((TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_NOT_FOUND.name())), HttpStatus.NOT_FOUND);

            }
            // The connection is checked against its own account as well, because passing the
            // project check says nothing about which account owns the connection.
            ResponseEntity connectionAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, testRunWebhookConnection.getAccount());
            if (connectionAccountValidity != null) {
                return connectionAccountValidity;
            }
            // Existing link: only its connection is swapped and the same row is saved, so the
            // returned link id stays the same and the project needs no save.
            if (project.isHasTestRunWebhookProjectConnection()) {
                testRunWebhookConnectionProject = project.getTestRunWebhookConnectionProject();
                testRunWebhookConnectionProject.setTestRunWebhookConnection(testRunWebhookConnection);
                testRunWebhookConnectionProject = this.testRunWebhookConnectionProjectService.save(testRunWebhookConnectionProject);
            } else {
                // New link: it is saved first so that it carries an id, then attached to the
                // project with the flag set. The project is then saved, so later calls take the
                // update branch above.
                testRunWebhookConnectionProject = new TestRunWebhookConnectionProject(testRunWebhookConnection, project);
                testRunWebhookConnectionProject = this.testRunWebhookConnectionProjectService.save(testRunWebhookConnectionProject);
                project.setTestRunWebhookConnectionProject(testRunWebhookConnectionProject);
                project.setHasTestRunWebhookProjectConnection(true);
                this.projectService.save(project);

            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData((TestRunWebhookConnectionResponseMessages.INVALID_DATA.name())), HttpStatus.BAD_REQUEST);
        }


        // This line is reached only after one of the two branches has assigned and saved the link,
        // so the id read here is the persisted one.
        return new ResponseEntity(new TestRunWebhookConnectionProjectData(testRunWebhookConnectionProject.getId().toString(),
                testRunWebhookConnectionProject.getTestRunWebhookConnection().getId().toString()),
                HttpStatus.OK);
    }

    @ApiOperation("Get project  testRunWebhook connection")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
    @GetMapping(value = "/project/{projectId}", produces = "application/json")
    public ResponseEntity getTestRunWebhookConnectionProject(@PathVariable String projectId) {
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            Project project = this.projectService.get(UUID.fromString(projectId));
            if (project == null) {
                return new ResponseEntity(new MessageResponseData((ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name())), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) return userAccountValidity;

            // The link is found by project id through the service, not through the project's flag
            // or its reference.
            TestRunWebhookConnectionProject testRunWebhookConnectionProject = this.testRunWebhookConnectionProjectService.findByProjectId(UUID.fromString(projectId));
            // Starts with both fields null, which is what the client receives when no link exists.
            TestRunWebhookConnectionProjectData returnedData= new TestRunWebhookConnectionProjectData();
            if(testRunWebhookConnectionProject!=null) {
                returnedData=new TestRunWebhookConnectionProjectData(testRunWebhookConnectionProject.getId().toString(),testRunWebhookConnectionProject.getTestRunWebhookConnection().getId().toString());
            }
            return new ResponseEntity(returnedData, HttpStatus.OK);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData((TestRunWebhookConnectionResponseMessages.INVALID_DATA.name())), HttpStatus.BAD_REQUEST);
        }
    }
    @ApiOperation("Delete project  testRunWebhook connection")
    @PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
    @DeleteMapping(value = "/project/{projectId}", produces = "application/json")
    public ResponseEntity deleteTestRunWebhookConnectionProject(@PathVariable String projectId) {
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            Project project = this.projectService.get(UUID.fromString(projectId));
            if (project == null) {
                return new ResponseEntity(new MessageResponseData((ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name())), HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, project.getAccount());
            if (userAccountValidity != null) return userAccountValidity;

            TestRunWebhookConnectionProject testRunWebhookConnectionProject = this.testRunWebhookConnectionProjectService.findByProjectId(UUID.fromString(projectId));
            if(testRunWebhookConnectionProject==null){
                return new ResponseEntity<>(
                        new MessageResponseData(TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_PROJECT_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // After the link row is deleted, the project's flag and reference are cleared and the
            // project is saved. Without that save, a later save call would see the flag still set
            // and try to reuse the deleted link.
            this.testRunWebhookConnectionProjectService.delete(testRunWebhookConnectionProject);
            project.setHasTestRunWebhookProjectConnection(false);
            project.setTestRunWebhookConnectionProject(null);
            projectService.save(project);
            return new ResponseEntity<>(
                    new MessageResponseData(TestRunWebhookConnectionResponseMessages.TEST_RUN_WEBHOOK_CONNECTION_PROJECT_REMOVED.name()),
                    HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData((TestRunWebhookConnectionResponseMessages.INVALID_DATA.name())), HttpStatus.BAD_REQUEST);
        }
    }
}
