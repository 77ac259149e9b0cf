/*
 * Serves and stores one user's sort direction for the topics of one category in one project. Both
 * endpoints follow the same steps: resolve the signed-in user, load the project from the path,
 * check the user's MANAGE_ or VIEW_ rights for the category, and confirm the project's account has
 * that category enabled. Only then does GET read the stored order (or a default) and PUT insert or
 * update it. The category name used for lookups depends on the license type, so every read and
 * write must derive it the same way.
 */
package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicOrderControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicOrderData;
import com.ralvetro.qacoverage.rest.topic.filter.dto.TopicFilterControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.TopicOrderService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/topic-order")
@CrossOrigin(origins = "*")
@Api(value="/topic-order")
public class TopicOrderController {

    @Autowired
    private ProjectService projectService;

    @Autowired
    private UserService userService;

    @Autowired
    private AccountService accountService;

    /**
     * Its license type decides whether category names are compared as plain uppercase text or in
     * encoded form.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    private TopicCategoryService topicCategoryService;

    @Autowired
    private TopicOrderService topicOrderService;

    /**
     * Get TopicOrder of the connected user by project and topic category
     * @param projectId
     * @param topicCategory
     * @return ResponseEntity
     */
    @ApiOperation(value = "Get TopicOrder by User, project and topicCat")
    @GetMapping(value = "/project/{projectId}/{topicCategory}")
    public ResponseEntity getTopicOrderByUserAndProjectAndCategory(@PathVariable String projectId,
                                                           @PathVariable String topicCategory) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        //Get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        //Validate topicCategory
        if(!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())){
            // Uppercasing lets the path value match case-insensitively, so "backlog" is accepted
            // as BACKLOG; unknown names are rejected before any lookup.
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        }

        // UUID.fromString throws IllegalArgumentException on a malformed projectId, which the
        // catch below turns into INVALID_DATA with 400.
        try {
            Project project = this.projectService.get(UUID.fromString(projectId));

            //Project not found
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }

            //check authorities of connected user on this project
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
                                                                                        Arrays.asList("MANAGE_"+topicCategory.toUpperCase(), "VIEW_"+topicCategory.toUpperCase()));
            // checkUserAuthorization returns null when access is allowed; any non-null value is a
            // ready error response and is passed on unchanged. For category "backlog" the rights
            // checked are MANAGE_BACKLOG and VIEW_BACKLOG.
            if(userAccountValidity != null){
                return userAccountValidity;
            }

            // Under a SAAS license the name stays plain uppercase; otherwise it goes through
            // LicenseValuesCryptor.sha1Encode with the original machine id. The result has to
            // match the form the account stores its categories in, or the check below fails.
            String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())?topicCategory.toUpperCase():
                    LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), this.licenseConfig.getOriginalMachineId());

            // A category that is valid as an enum but not enabled on the project's account gets
            // the same 400 as an unknown category.
            if(!this.accountService.getByName(project.getAccount().getName()).topicCategoriesContains(categoryName)){
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // The plain uppercase name is passed because getTopicOrder derives the encoded name
            // itself.
            return new ResponseEntity(getTopicOrder(project, topicCategory.toUpperCase(), connectedUser), HttpStatus.OK);
        }catch (IllegalArgumentException exception){
            // Reached for a malformed projectId.
            return new ResponseEntity<>(new MessageResponseData(TopicOrderControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * Set Topic Order for user
     * @param projectId
     * @param topicCategory
     * @param topicOrderData
     * @return ResponseEntity
     */
    @ApiOperation(value = "Set Topic Order for connected user by project and category")
    @PutMapping(value = "/project/{projectId}/{topicCategory}")
    public ResponseEntity setTopicOrderForUserByProjectAndTopicCategory(@PathVariable String projectId,
                                                                    @PathVariable String topicCategory,
                                                                    @RequestBody TopicOrderData topicOrderData) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        //Get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        //Check sent data
        if(QacoverageUtils.isNullOrEmpty(topicOrderData.getOrderDirection())){
            // Only presence is checked here; the direction value is not limited to ASC or DESC.
            return new ResponseEntity<>(new MessageResponseData(TopicOrderControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        try {
            Project project = this.projectService.get(UUID.fromString(projectId));

            //Project not found
            if (project == null) {
                return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }


            //check authorities of connected user on this project
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(), this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_"+topicCategory.toUpperCase(), "VIEW_"+topicCategory.toUpperCase()));
            // Same authorization rule as in GET: any non-null result ends the request.
            if(userAccountValidity != null){
                return userAccountValidity;
            }

            // Must be derived the same way as in getTopicOrder, or a saved order could never be
            // read back.
            String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())?topicCategory.toUpperCase():
                    LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), this.licenseConfig.getOriginalMachineId());

            if(!this.accountService.getByName(project.getAccount().getName()).topicCategoriesContains(categoryName)){
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }

            // Any failure while looking up the category or saving is printed and reported as a
            // wrong category with 400. A success answers 201 CREATED even when an existing order
            // was only updated.
            try {
                TopicOrder order = saveTopicOrder(topicOrderData.getOrderDirection(), project, categoryName, connectedUser);
                return new ResponseEntity(new TopicOrderData(order.getId().toString(), order.getOrderDirection()),
                                          HttpStatus.CREATED);
            }catch (Exception e){
                e.printStackTrace();
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }


        }catch (IllegalArgumentException exception){
            // A malformed projectId here answers INVALID_QUERY, not the INVALID_DATA that GET
            // uses.
            return new ResponseEntity<>(new MessageResponseData(TopicFilterControllerResponseMessages.INVALID_QUERY.name()), HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * Upserts the single order record for this user, category and project. categoryName must
     * already be in its encoded or plain form, because it is passed straight to the category
     * lookup.
     */
    private TopicOrder saveTopicOrder(String orderDirection, Project project, String categoryName, User connectedUser) {
        TopicCategory topicCat = this.topicCategoryService.getTopicCategoryByName(categoryName);
        TopicOrder order = this.topicOrderService.getByUserAndCategoryAndProject(connectedUser, topicCat, project);
        if(order == null){
            // New records always sort on "CREATED_AT"; only the direction comes from the request.
            order = new TopicOrder(orderDirection, "CREATED_AT", connectedUser, topicCat, project);
            order = this.topicOrderService.save(order);
        }else{
            // An existing record keeps its sort field; only the direction is replaced.
            order.setOrderDirection(orderDirection);
            order = this.topicOrderService.save(order);
        }
        return order;
    }

    /**
     * Returns the stored direction with its id, or a default direction with no id when the user
     * has never saved one.
     */
    private TopicOrderData getTopicOrder(Project project, String topicCategory, User connectedUser) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        String defaultOrder = "ASC";

        // BACKLOG defaults to DESC; every other category defaults to ASC.
        if(topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())){
            defaultOrder = "DESC";
        }

            // Uses the same SAAS-or-encoded rule as the PUT path, so records saved there are found
            // here.
            String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())?topicCategory.toUpperCase():
                    LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(), this.licenseConfig.getOriginalMachineId());

        TopicCategory topicCat = this.topicCategoryService.getTopicCategoryByName(categoryName);
        TopicOrder order = this.topicOrderService.getByUserAndCategoryAndProject(connectedUser, topicCat, project);
        return order != null?new TopicOrderData(order.getId().toString(), order.getOrderDirection()):
                new TopicOrderData(defaultOrder);
    }

}
