/*
 * Exposes REST endpoints under /topic-filter for listing, reading, creating, editing and deleting
 * saved topic filters. Each filter is a named query tied to a project, a topic category and an
 * owning user. Every endpoint first resolves the connected user through UserService.
 * Project-scoped endpoints then load the project, check the user's MANAGE_ or VIEW_ permission for
 * the category, and map the category to its stored name before calling the filter service.
 * Id-based endpoints instead check the public flag or ownership of the loaded filter. Every answer
 * is either TopicFilterData from buildTopicFilterData or a MessageResponseData carrying an enum
 * name.
 */
package com.ralvetro.qacoverage.rest.topic.filter;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.filter.entity.TopicFilter;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.filter.dto.TopicFilterControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.filter.dto.TopicFilterData;
import com.ralvetro.qacoverage.rest.topic.filter.dto.TopicFilterPostData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.filter.TopicFilterService;
import com.ralvetro.qacoverage.service.topic.search.SearchUtils;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Answers cross-origin requests from any origin; every mapping below is relative to /topic-filter.
 */
@CrossOrigin("*")
@RestController
@RequestMapping("/topic-filter")
@Api(value = "/topic-filter")
public class TopicFilterController {
    @Autowired
    private TopicFilterService topicFilterService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private UserService userService;
    @Autowired
    private AccountService accountService;
    /**
     * Supplies the license type and original machine id that decide which form of a category name
     * is used for account and category lookups.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;
    @Autowired
    private TopicCategoryService topicCategoryService;

    /**
     * Returns the filters of one project and category as a list of TopicFilterData, narrowed by
     * the optional filter parameter. The filter word and the category enum are checked before any
     * lookup, so a bad value never reaches a service. An unparseable projectId makes
     * UUID.fromString throw IllegalArgumentException, which the final catch answers as 400
     * INVALID_DATA.
     */
    @ApiOperation(value = "Get All topic filters by project and topic category")
    @GetMapping("/project/{projectId}/{topicCategory}")
    public ResponseEntity getAllTopicFiltersUnderProject(@PathVariable String projectId, @RequestParam(required = false) String filter, @PathVariable String topicCategory) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // Accepts only private, public, all or visible, in any letter case. A null or empty filter
        // passes and later means all, so 'Public' passes and 'mine' gets 400 INVALID_FILTER.
        if (!QacoverageUtils.isNullOrEmpty(filter) && !filter.equalsIgnoreCase("private") && !filter.equalsIgnoreCase("public") && !filter.equalsIgnoreCase("all") && !filter.equalsIgnoreCase("visible"))
            return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_FILTER.name()), HttpStatus.BAD_REQUEST);
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        try {
            Project project = projectService.get(UUID.fromString(projectId));
            if (project == null)
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            // check user permissions
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(
                    connectedUser, project.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
                    Arrays.asList(new String[]{"MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()}));
            // checkUserAuthorization yields null when the user may proceed and a ready error
            // response otherwise. Either MANAGE_X or VIEW_X is accepted for the upper-cased
            // category X, so read-only users may list.
            if (userAccountValidity != null)
                return userAccountValidity;

            // Under a SAAS license the category is used by its upper-case name. Otherwise the
            // upper-case name is passed through sha1Encode with the original machine id, and that
            // encoded value is what the account's category set and later getTopicCategoryByName
            // are checked against.
            String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
                    LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            // check category existence
            if (!accountService.getByName(project.getAccount().getName()).topicCategoriesContains(categoryName))
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

            // categoryName, not the raw path value, is passed on because the category lookup
            // inside getAllTopicFilters needs the same form checked above.
            return new ResponseEntity<>(getAllTopicFilters(project, categoryName, connectedUser, filter), HttpStatus.OK);

        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns one filter by id. A private filter owned by someone else gets the same 404
     * TOPIC_FILTER_NOT_FOUND as a missing id, so callers cannot tell the two cases apart. A
     * malformed id gives 400 INVALID_DATA. No project permission is checked here, only the public
     * flag and ownership.
     */
    @ApiOperation(value = "Get   topic filter  by id ")
    @GetMapping("/{id}")
    public ResponseEntity getTopicById(@PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicFilter topicFilter;
        try {
            topicFilter = topicFilterService.getById(UUID.fromString(id));
            if (topicFilter == null)
                return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.TOPIC_FILTER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            if (!topicFilter.isPublic() && !topicFilter.getOwner().isEqualTo(connectedUser))
                return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.TOPIC_FILTER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(buildTopicFilterData(topicFilter, connectedUser), HttpStatus.OK);
    }

    /**
     * Creates a filter in a project and category and answers 201 with its TopicFilterData. Name
     * and query must be non-empty, and both isPublic and isVisible must be present, unlike edit
     * where every field is optional. The project, permission and category checks match the listing
     * endpoint.
     */
    @ApiOperation(value = "Add new topic filter in project and topic category")
    @PostMapping("/project/{projectId}/{topicCategory}")
    public ResponseEntity addTopicFilterUnderProjectAndTopicCategory(@PathVariable String projectId, @PathVariable String topicCategory, @RequestBody TopicFilterPostData topicFilterPostData) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (QacoverageUtils.isNullOrEmpty(topicFilterPostData.getName()) || QacoverageUtils.isNullOrEmpty(topicFilterPostData.getQuery()) || topicFilterPostData.getIsPublic() == null || topicFilterPostData.getIsVisible() == null)
            return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);

        try {
            Project project = projectService.get(UUID.fromString(projectId));
            if (project == null)
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            // check user permissions
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(
                    connectedUser, project.getAccount(),
                    projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
                    Arrays.asList(new String[]{"MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()}));
            if (userAccountValidity != null)
                return userAccountValidity;
            String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory.toUpperCase() :
                    LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), licenseConfig.getOriginalMachineId());
            // check category existence
            if (!accountService.getByName(project.getAccount().getName()).topicCategoriesContains(categoryName))
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            // The query is parsed only to reject it before saving, and the parse result is
            // discarded. Any exception from parsing, the category lookup or the save lands in the
            // inner catch and answers 400 WRONG_TOPIC_TYPE_CATEGORY_USED. The outer INVALID_QUERY
            // branch is therefore reached only by failures before this block, such as a malformed
            // projectId.
            try {
                //check query parsing
                SearchUtils.parseQuery(topicFilterPostData.getQuery());
                // New filters always sort by creation time, newest first, since addNewTopicFilter
                // pairs this field with DESC.
                String orderByField = "CREATED_AT";
                TopicFilter topicFilter = addNewTopicFilter(topicFilterPostData, project, categoryName, connectedUser, orderByField);
                return new ResponseEntity<>(buildTopicFilterData(topicFilter, connectedUser), HttpStatus.CREATED);
            } catch (Exception e) {
                e.printStackTrace();
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_QUERY.name()), HttpStatus.BAD_REQUEST);
        }
    }


    /**
     * Applies a partial update to a filter owned by the caller; a non-owner gets 403 even when the
     * filter is public. Lookup and ownership errors are answered before anything changes.
     * patchTopicFilter then does the update, and any failure there answers 400
     * WRONG_TOPIC_TYPE_CATEGORY_USED.
     */
    @ApiOperation(value = "Edit topic filter")
    @PatchMapping("/{id}")
    public ResponseEntity editTopicFilter(@PathVariable String id, @RequestBody TopicFilterPostData topicFilterPostData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicFilter topicFilter;
        try {
            topicFilter = topicFilterService.getById(UUID.fromString(id));
            if (topicFilter == null)
                return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.TOPIC_FILTER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            if (!topicFilter.getOwner().isEqualTo(connectedUser))
                return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_DATA.name()), HttpStatus.FORBIDDEN);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        try {
            patchTopicFilter(topicFilter, topicFilterPostData);
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }
        // Built from the same object patchTopicFilter changed in place, so the response shows the
        // new values.
        return new ResponseEntity(buildTopicFilterData(topicFilter, connectedUser), HttpStatus.OK);
    }

    /**
     * Deletes a filter owned by the caller; the ownership check must come first because the
     * service removes whatever filter it is given. A DataIntegrityViolationException from the
     * delete is answered as TOPIC_FILTER_USED with status 401.
     */
    @ApiOperation(value = "Delete topic filter")
    @DeleteMapping("/{id}")
    public ResponseEntity deleteTopicFilter(@PathVariable String id) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            TopicFilter topicFilter = topicFilterService.getById(UUID.fromString(id));
            if (topicFilter == null)
                return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.TOPIC_FILTER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            if (!topicFilter.getOwner().isEqualTo(connectedUser))
                return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_DATA.name()), HttpStatus.FORBIDDEN);
            topicFilterService.delete(topicFilter);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (DataIntegrityViolationException e) {
            return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.TOPIC_FILTER_USED.name()), HttpStatus.UNAUTHORIZED);
        }
        return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.TOPIC_FILTER_DELETED.name()), HttpStatus.OK);
    }


    /**
     * save new topic filter
     *
     * @param topicFilterPostData
     * @param project
     * @param categoryName
     * @param connectedUser
     * @param orderByField
     * @return saved topic filter
     */
    private TopicFilter addNewTopicFilter(TopicFilterPostData topicFilterPostData, Project project, String categoryName, User connectedUser, String orderByField) {
        // The category entity is looked up by the name the caller computed, so categoryName must
        // already be in its SAAS or encoded form. The sort direction is always DESC.
        TopicFilter topicFilter = new TopicFilter(topicFilterPostData.getName(), connectedUser, topicFilterPostData.getIsPublic(), topicFilterPostData.getIsVisible(), project, topicCategoryService.getTopicCategoryByName(categoryName), topicFilterPostData.getQuery(), orderByField, "DESC");
        // The instance returned by the service replaces the one built above, so the caller reads
        // its id from what the service handed back.
        topicFilter = topicFilterService.save(topicFilter);
        return topicFilter;
    }

    /**
     * @param topicFilter         to update its field
     * @param topicFilterPostData new data to set
     */
    private void patchTopicFilter(TopicFilter topicFilter, TopicFilterPostData topicFilterPostData) throws Exception {
        // Only fields present in the request change: a null or empty name or query, or a null
        // flag, keeps the stored value. For example, a body with only isVisible false hides the
        // filter and keeps its name, query and public flag.
        if (!QacoverageUtils.isNullOrEmpty(topicFilterPostData.getName()))
            topicFilter.setName(topicFilterPostData.getName());
        if (topicFilterPostData.getIsPublic() != null)
            topicFilter.setPublic(topicFilterPostData.getIsPublic());
        if (topicFilterPostData.getIsVisible() != null)
            topicFilter.setVisible(topicFilterPostData.getIsVisible());
        if (!QacoverageUtils.isNullOrEmpty(topicFilterPostData.getQuery())) {
            // Parsing runs before setQuery, so a query that fails to parse never replaces the
            // stored one. The exception skips save, although the name and flags set above are
            // already changed on the object.
            SearchUtils.parseQuery(topicFilterPostData.getQuery());
            topicFilter.setQuery(topicFilterPostData.getQuery());
        }
        // Save runs once, after every field has been handled, whether or not anything changed.
        topicFilterService.save(topicFilter);
    }

    /**
     * Maps the filter word, ignoring case, to one of four service queries; null or empty means
     * all. An unknown word reaches default and returns the empty list created below, though the
     * endpoint rejects such words first.
     */
    private List<TopicFilterData> getAllTopicFilters(Project project, String categoryName, User connectedUser, String filterStr) {
        TopicCategory topicCategory = topicCategoryService.getTopicCategoryByName(categoryName);
        List<TopicFilter> filters = new ArrayList<>();
        if (!QacoverageUtils.isNullOrEmpty(filterStr))
            switch (filterStr.toLowerCase()) {
                case "all":
                    filters = topicFilterService.getAllFiltersByProjectAndUserAndCategory(project, connectedUser, topicCategory);
                    break;
                case "private":
                    filters = topicFilterService.getPrivateFiltersByProjectAndUserAndCategory(project, connectedUser, topicCategory);
                    break;
                case "public":
                    filters = topicFilterService.getPublicFiltersByProjectAndCategory(project, connectedUser, topicCategory);
                    break;
                case "visible":
                    filters = topicFilterService.getVisibleFiltersByProjectAndUserAndCategory(project, connectedUser, topicCategory);
                    break;
                default:
                    break;
            }
        else
            filters = topicFilterService.getAllFiltersByProjectAndUserAndCategory(project, connectedUser, topicCategory);
        List<TopicFilterData> returnedList = new ArrayList<>();
        // Every filter is converted against the same connected user, so the owner flag in each
        // entry reflects the caller.
        filters.forEach(filter -> returnedList.add(buildTopicFilterData(filter, connectedUser)));
        return returnedList;
    }

    /**
     * Flattens a filter for the response. The owner field is true only when the filter's owner
     * isEqualTo the connected user, so the same filter reads differently for different callers.
     */
    private TopicFilterData buildTopicFilterData(TopicFilter filter, User connectedUser) {
        return new TopicFilterData(filter.getId().toString(), filter.getName(), filter.isPublic(), filter.isVisible(), filter.getOwner().isEqualTo(connectedUser), filter.getQuery());
    }
}
