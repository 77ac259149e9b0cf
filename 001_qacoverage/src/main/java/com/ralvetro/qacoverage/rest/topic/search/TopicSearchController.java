/*
 * Serves the topic search endpoints: it checks each request, turns a text query into JPA
 * specifications, and returns one page of results plus a total count. Each search handler follows
 * the same order. It loads the connected user, then the project or test run and an optional
 * folder. Next it checks permissions and confirms the account has the topic category enabled;
 * under an on-premise license the category name is hashed first. It then hands the query to
 * TopicFieldTypeSearchService for specifications, paging and counting. TopicController or
 * TestRunController turns the entities into response DTOs. A separate diagnostic endpoint only
 * parses a query and echoes the parsed operations as text.
 */
package com.ralvetro.qacoverage.rest.topic.search;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.DefaultSearchTopicFields;
import com.ralvetro.qacoverage.persistence.enums.ReferenceType;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.filter.entity.TopicFilter;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.test.run.TestRunController;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunTestCaseDataList;
import com.ralvetro.qacoverage.rest.topic.MisconfigurationException;
import com.ralvetro.qacoverage.rest.topic.TopicController;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicDataList;
import com.ralvetro.qacoverage.rest.topic.filter.dto.TopicFilterControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.filter.TopicFilterService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.topic.search.SearchUtils;
import com.ralvetro.qacoverage.service.topic.search.TopicFieldTypeSearchService;
import com.ralvetro.qacoverage.service.topic.search.dto.QueryOrderData;
import com.ralvetro.qacoverage.service.topic.search.dto.QueryRequestData;
import com.ralvetro.qacoverage.service.topic.search.dto.SearchQueryObject;
import com.ralvetro.qacoverage.service.topic.search.dto.SearchQueryOperation;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every field is an injected collaborator and no request data is stored on the instance, so
 * handlers share nothing between calls.
 */
@RestController
@RequestMapping("/topic-search")
@CrossOrigin("*")
@Api(value = "/topic-search")
public class TopicSearchController {

    @Autowired
    TopicFolderService topicFolderService;

    @Autowired
    ProjectService projectService;

    @Autowired
    AccountService accountService;

    @Autowired
    UserService userService;

    @Autowired
    TopicFieldService topicFieldService;

    /**
     * Does the query work for every search handler: it builds specifications from the query text,
     * fetches one sorted page and counts all matches.
     */
    @Autowired
    TopicFieldTypeSearchService topicFieldTypeSearchService;

    @Autowired
    private TopicFilterService topicFilterService;
    
    @Autowired
    TopicListViewService topicListViewService;
    
    @Autowired
    private TopicService topicService;
    
    /**
     * Reused so that search results get the same DTO shape as the regular topic listing built by
     * buildTopicsDataList.
     */
    @Autowired
    TopicController topicController;

    /**
     * Reused only for buildTestRunTestCasesListData, which turns test-run test cases into response
     * DTOs.
     */
    @Autowired
    TestRunController trController;
    
    /**
     * Supplies the license type and original machine id that decide whether category names are
     * hashed before the account check and the search.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    /**
     * Diagnostic endpoint that returns a plain-text dump of how SearchUtils parsed the query, with
     * no project, permission or payload checks. Any parse failure becomes a 400. Because response
     * is assigned only after resolveQuery returns, it is still empty in the catch, so the error
     * body reads just "Wrong request".
     */
    @PostMapping(value = "/test")
    public ResponseEntity parseTheRequest(@RequestBody QueryRequestData request) {
        String response = "";
        try {

            response = resolveQuery(request);

            return new ResponseEntity(response, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(new MessageResponseData("Wrong request" + response), HttpStatus.BAD_REQUEST);
        }
    }
    
    
    /**
     * Body-based topic search within a project, optionally limited to one folder. The checks run
     * in a fixed order: category name, project, folder, permissions, account category, then
     * payload. A caller without access therefore gets the authorization error before any query
     * validation. The page and limit values go unchanged to the search service.
     */
    @ApiOperation(value = "Get All topics by folder and topic category per page")
    @PostMapping(value = "/project/{projectId}/{topicCategory}/folder/{folderId}", produces = "application/json")
    public ResponseEntity getAllTopicsByFolderAndQueryAndTopicCategoryPerPage(@PathVariable String folderId, @PathVariable String projectId, @PathVariable String topicCategory, @RequestParam(required = true) int page, @RequestParam(required = true) int limit, @RequestParam(required = false) String search, @RequestParam(required = false) String filter, @Valid @RequestBody QueryRequestData queryRequestData, BindingResult bindingResult) {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // This check runs before the try block. The path value is upper-cased first, so
        // "test_case" and "TEST_CASE" are treated alike; a value that matches no TopicCategories
        // constant gets a 400 without touching the database.
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        TopicFolder topicFolder = null;

        try {

            // A malformed projectId makes UUID.fromString throw IllegalArgumentException, which
            // the first catch turns into INVALID_DATA rather than NOT_FOUND.
            Project project = projectService.get(UUID.fromString(projectId));
            if (project==null)
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            // The literal "all" (case-sensitive) skips the folder lookup and leaves topicFolder
            // null, which the search and count calls receive in place of a folder.
            if (!folderId.equals("all")) {
                topicFolder = topicFolderService.get(UUID.fromString(folderId));
                if (topicFolder==null)
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            // Permission names come from the category; for example "test_case" needs
            // MANAGE_TEST_CASE or VIEW_TEST_CASE. The helper returns null when access is granted
            // and a ready error response otherwise.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));

            if (userAccountValidity != null)
                return userAccountValidity;

            // Under an ON_PREMISE license the name is SHA-1 encoded with the machine id. Both the
            // account membership test and the search service then get this hashed form, so the
            // stored values must be in the same form to match.
            String topicCategoryName = topicCategory.toUpperCase();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, licenseConfig.getOriginalMachineId());
            }
            if (!accountService.getByName(project.getAccount().getName()).topicCategoriesContains(topicCategoryName))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

            ResponseEntity invalidPayloadError = validatePayload(queryRequestData);
            if (invalidPayloadError != null)
                return invalidPayloadError;

            // Syntax errors in the query surface from here or from the paging call.
            // MisconfigurationException carries its own body and status, and any other failure
            // falls to the last catch as INVALID_QUERY.
            List<Specification<Topic>> specifications = topicFieldTypeSearchService.buildTopicsSearchSpecifications(project, connectedUser, queryRequestData);

            Page<Topic> topicsPage = topicFieldTypeSearchService.findBySpecificationAndPage(specifications, page, limit, queryRequestData, project, topicFolder, topicCategoryName);
            List<Topic> topicsList = topicsPage.getContent();
            // The total comes from a separate count over the same specifications, project, folder
            // and category, not from the page, and it is returned alongside the page content.
            int topicListTotal = topicFieldTypeSearchService.getCountBySpecification(specifications, project, topicFolder, topicCategoryName);

            // The DTO builder gets the plain upper-cased category, never the hashed name used for
            // the search.
            return new ResponseEntity(new TopicDataList(topicListTotal, topicController.buildTopicsDataList(project, topicCategory.toUpperCase(), topicsList, connectedUser, true, false)), HttpStatus.OK);

        } catch (IllegalArgumentException exception) {
            // IllegalArgumentException is caught before the general Exception so that bad UUIDs
            // get INVALID_DATA rather than INVALID_QUERY.
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        } catch (Exception exception) {
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_QUERY.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Variant of the topic search with no request body: the query, order field and direction come
     * from a saved TopicFilter named in the path. Project, folder, permission and category checks
     * match the body-based handler step for step.
     */
    @ApiOperation(value = "Get All topics by folder and topic category per page")
    @PostMapping(value = "/project/{projectId}/{topicCategory}/folder/{folderId}/filter/{filterId}", produces = "application/json")
    public ResponseEntity getAllTopicsByFolderAndQueryAndTopicCategoryPerPage(@PathVariable String folderId, @PathVariable String projectId, @PathVariable String topicCategory, @RequestParam(required = true) int page, @RequestParam(required = true) int limit, @PathVariable String filterId) {
        
        User connectedUser=userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        
        if(!EnumUtils.isValidEnum(TopicCategories.class,topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),HttpStatus.BAD_REQUEST);

        TopicFolder topicFolder=null;

        try {

            Project project=projectService.get(UUID.fromString(projectId));
            if(project==null)
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.PROJECT_NOT_FOUND.name()),HttpStatus.NOT_FOUND);
            if(!folderId.equals("all")) {
                topicFolder = topicFolderService.get(UUID.fromString(folderId));
                if(topicFolder==null)
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()),HttpStatus.NOT_FOUND);
            }

            ResponseEntity userAccountValidity=QacoverageUtils.checkUserAuthorization(connectedUser,project.getAccount(),projectService.getAssignedUserByProjectAndUser(project.getId(),connectedUser.getId()),Arrays.asList("MANAGE_" + topicCategory.toUpperCase(),"VIEW_" + topicCategory.toUpperCase()));

            if(userAccountValidity!=null)
                return userAccountValidity;

            String topicCategoryName = topicCategory.toUpperCase();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
                topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, licenseConfig.getOriginalMachineId()); 

            if(!accountService.getByName(project.getAccount().getName()).topicCategoriesContains(topicCategoryName))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),HttpStatus.BAD_REQUEST);

            // A malformed filterId gives INVALID_DATA through the IllegalArgumentException catch;
            // a well-formed id with no stored filter gives TOPIC_FILTER_NOT_FOUND.
            TopicFilter topicFilter = topicFilterService.getById(UUID.fromString(filterId));
            if(topicFilter== null)
                return new ResponseEntity(new MessageResponseData(TopicFilterControllerResponseMessages.TOPIC_FILTER_NOT_FOUND.name()),HttpStatus.NOT_FOUND);
            
            // Rebuilds the request object from the filter's stored query and ordering, so the
            // search service gets the same input shape as the body-based endpoint.
            QueryRequestData queryRequestData = new QueryRequestData(topicFilter.getQuery(), new QueryOrderData(topicFilter.getOrderField(), topicFilter.getOrderDirection()));
            
                    
            List<Specification<Topic>> specifications = topicFieldTypeSearchService.buildTopicsSearchSpecifications(project, connectedUser, queryRequestData);

            Page<Topic> topicsPage = topicFieldTypeSearchService.findBySpecificationAndPage(specifications, page, limit, queryRequestData, project, topicFolder, topicCategoryName);
            List<Topic> topicsList=topicsPage.getContent();
            int topicListTotal = topicFieldTypeSearchService.getCountBySpecification(specifications, project, topicFolder, topicCategoryName);

            return new ResponseEntity(new TopicDataList(topicListTotal,topicController.buildTopicsDataList(project, topicCategory.toUpperCase(),topicsList,connectedUser, true, false)),HttpStatus.OK);

        }
        catch (IllegalArgumentException exception){
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),HttpStatus.BAD_REQUEST);
        }
        catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        } 
        catch(Exception exception){
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_QUERY.name()), HttpStatus.BAD_REQUEST);
        }
    }
    
    /**
     * Searches the test cases attached to one test run. Authorization uses the run's own account
     * and project, and any one of the three listed permissions is enough. The category is fixed to
     * TEST_RUN and hashed in the same way under an on-premise license.
     */
    @ApiOperation(value = "Search in tr tc list per page")
    @PostMapping(value = "/test-run/{testRunId}", produces = "application/json")
    public ResponseEntity getAllTestCasesByTestRunAndCriteriaPerPage(@PathVariable String testRunId, @RequestParam(required = true) int page, @RequestParam(required = true) int limit, @RequestParam(required = false) String search, @Valid @RequestBody QueryRequestData queryRequestData, BindingResult bindingResult) {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        try {
            // The run is loaded through the generic topic service by id; a malformed id gives
            // INVALID_DATA and an unknown one gives TEST_RUN_NOT_FOUND.
            Topic testRun = topicService.get(UUID.fromString(testRunId));
            if (testRun==null)
                return new ResponseEntity(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),HttpStatus.NOT_FOUND);

            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, testRun.getAccount(),projectService.getAssignedUserByProjectAndUser(testRun.getProject().getId(), connectedUser.getId()),Arrays.asList("MANAGE_TEST_RUN", "VIEW_TEST_RUN", "MANAGE_TEST_CASE_EXECUTION"));

            if (userAccountValidity != null)
                return userAccountValidity;

            String topicCategoryName = "TEST_RUN";
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
                topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, licenseConfig.getOriginalMachineId()); 

            if(!accountService.getByName(testRun.getAccount().getName()).topicCategoriesContains(topicCategoryName))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),HttpStatus.BAD_REQUEST);
            
            ResponseEntity invalidPayloadError = validatePayload(queryRequestData);
            if (invalidPayloadError != null) 
                return invalidPayloadError;
      
            List<Specification<TestRunTestCase>> specifications = topicFieldTypeSearchService.buildTestRunTestCasesSearchSpecifications(testRun, connectedUser, queryRequestData);

            Page<TestRunTestCase> testRunTestCasePage = topicFieldTypeSearchService.findTestRunTestCaseBySpecificationAndPage(specifications, page, limit, queryRequestData, testRun);
            // A null page is replaced by an empty list, so the DTO builder always gets a list; the
            // total still comes from the separate count.
            List<TestRunTestCase> trTcList = testRunTestCasePage != null ? testRunTestCasePage.getContent() : new ArrayList<>();
            // Uses the count overload that takes the test run instead of project, folder and
            // category.
            int topicListTotal = topicFieldTypeSearchService.getCountBySpecification(specifications, testRun);

            return new ResponseEntity(new TestRunTestCaseDataList(topicListTotal, trController.buildTestRunTestCasesListData(trTcList, connectedUser)), HttpStatus.OK);

        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } 
        catch(Exception exception){
            exception.printStackTrace();
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_QUERY.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns null when the payload is acceptable, or a ready 400 response naming the first rule
     * broken. The query must be non-blank, the direction must be exactly ASC or DESC, and the
     * order field must be one of three names. A missing order object throws NullPointerException
     * here, which the callers' general catch reports as INVALID_QUERY.
     */
    private ResponseEntity validatePayload(@Valid QueryRequestData queryRequestData) {
        if (queryRequestData.getQuery() == null || queryRequestData.getQuery().trim().equals("")) 
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.QUERY_PARAMETER_IS_REQUIRED.name()), HttpStatus.BAD_REQUEST);
        
        // The comparison is case-sensitive: "asc" matches neither constant name and is rejected
        // with INVALID_SORTING_DIRECTION.
        if (!queryRequestData.getOrder().getDirection().equals(Sort.Direction.ASC.name()) && !queryRequestData.getOrder().getDirection().equals(Sort.Direction.DESC.name())) 
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_SORTING_DIRECTION.name()), HttpStatus.BAD_REQUEST);
                
        // The same three sort fields are accepted for topic and test-run searches alike, so
        // TC_ORDER passes validation on the topic endpoint too.
        if (!queryRequestData.getOrder().getField().equals(ReferenceType.CREATED_AT.name()) && !queryRequestData.getOrder().getField().equals(ReferenceType.TC_ORDER.name()) && !queryRequestData.getOrder().getField().equals(DefaultSearchTopicFields.TOPIC_KEY.name())) 
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_SORTING_FIELD.name()), HttpStatus.BAD_REQUEST);
        
        return null;
    }

    /**
     * Parse exceptions from SearchUtils are not caught here; they propagate to parseTheRequest,
     * which turns them into the 400 response.
     */
    private String resolveQuery(QueryRequestData request) throws Exception {
        List<SearchQueryOperation> operations = SearchUtils.parseQuery(request.getQuery());
        String response = "";

        response += "Operations : \n \n";
        // Operations and the objects inside them are numbered from 1. The second object of the
        // first operation is written as "1.2name: ..." with no space after the number. Objects end
        // with a newline, but an operation header starts on the same line as its first object
        // after a tab.
        int i = 1;
        for (SearchQueryOperation searchQueryOperation : operations) {
            response += "Operation " + i + " : \t";
            int j = 1;
            for (SearchQueryObject searchQueryObject : searchQueryOperation.getSearchQueryObjects()) {
                response += (i + "." + j);
                response += ("name: " + searchQueryObject.getFieldName() + ", type: " + searchQueryObject.getFieldType() + ", operation: " + searchQueryObject.getOperator() + ", options: ");
                // Each option is followed by two spaces, so every object line ends with trailing
                // whitespace before the newline.
                for (String op : searchQueryObject.getOptions()) {
                    response += (op + "  ");
                }
                response += "\n";
                j++;
            }
            i++;

        }

        return response;
    }

}
