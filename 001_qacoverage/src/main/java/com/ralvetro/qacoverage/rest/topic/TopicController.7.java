package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints under /topic for reading a topic, stepping to its neighbour, listing its versions
 * and deleting sub-topics. Cross-origin requests are accepted from any origin.
 */
@RestController
@RequestMapping("/topic")
@CrossOrigin("*")
@Api(value = "/topic")
public class TopicController {

    @Autowired
    private UserService userService;

    @Autowired
    private TopicService topicService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    private TopicFieldHistoyService topicFieldHistoryService;

    /**
     * Checks run in a fixed order: category name, account, account category, topic, user
     * authorization, topic category, private users. Each failure returns its own message and
     * status.
     */
    @ApiOperation(value = "Get topic by key and version, topicCategory and account")
    @GetMapping(value = "/{accountName}/{topicCategory}/{key}/{version}", produces = {"application/json"})
    public ResponseEntity getTopicByAccountAndKeyVersionAndTopicCategory(@PathVariable String accountName,
                                                                         @PathVariable String topicCategory,
                                                                         @PathVariable String key,
                                                                         @PathVariable int version) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // Only names of TopicCategories are accepted, in any case. The check runs before any
        // lookup.
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        Account account = accountService.getByName(accountName);
        if (account == null)
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

        // Under SAAS the category is stored as the upper-case enum name. Otherwise it is stored
        // encoded with the machine id, so the comparisons below must use the same encoded form.
        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ?
                topicCategory.toUpperCase() : LicenseValuesCryptor.sha1Encode(topicCategory,
                licenseConfig.getOriginalMachineId());

        // The account must have this category enabled, not just the enum value exist.
        if (!account.topicCategoriesContains(categoryName))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        // Lookup is by account name. The account entity fetched above is used only for the
        // category check.
        Topic topic = topicService.getByKeyAndVersionAndAccountName(key, version, accountName);

        if (topic == null)
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

        // Either MANAGE_ or VIEW_ of the requested category grants read access. A non-null result
        // is the ready-made error response.
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                topic.getProject().getAccount(),
                projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));

        if (userAccountValidity != null)
            return userAccountValidity;

        // Case-insensitive, so the same check works for both the plain and the encoded stored
        // name.
        if (!topic.getTopicCategory().getName().equalsIgnoreCase(categoryName))
            return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        // An empty private-user set means the topic is open to everyone with access. Otherwise the
        // connected user must be among them.
        if (!topic.getTopicPrivateUsers().isEmpty()) {
            if (!topic.isPrivateFor(connectedUser))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.PRIVATE_TOPIC.name()), HttpStatus.UNAUTHORIZED);
        }
        // The screen comes from the project's menu schema. The first entry whose topic type
        // matches wins.
        TopicScreen topicTypeScreenSelected = topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategoryScreens().stream().filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).
                map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen).findFirst().orElse(null);
        List<TopicField> topicFields = topicTypeScreenSelected.getVisibleTopicFields();
        TopicData returnedData;
        try {
            returnedData = (buildTopicDataItem(topic, connectedUser, false, false, topicFields, List.of(), false));
        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }


    /**
     * Returns only the key and version of the neighbouring topic, not the topic itself.
     */
    @ApiOperation(value = "Get next/previous topic")
    @GetMapping(value = {"/{id}/position/{position}"}, produces = {"application/json"})
    public ResponseEntity getNextOrPreviousByTopicId(@PathVariable String id,
                                                     @PathVariable String position,
                                                     @RequestParam(required = false) String folder) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Topic topic;
        Topic nextTopic;
        try {
            // A malformed id makes UUID.fromString throw IllegalArgumentException, which is caught
            // below as INVALID_DATA.
            topic = topicService.get(UUID.fromString(id));

            if (topic == null)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

            // Permission names are built from plain enum names. On-premise, the stored name is
            // encoded, so each enum name is encoded and compared to recover the plain one.
            String categoryName = topic.getTopicCategory().getName().toUpperCase();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                for (com.ralvetro.qacoverage.persistence.enums.TopicCategories category : TopicCategories.values()) {
                    if (categoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
                        categoryName = category.name();
                    }
                }
            }
            // Super administrators skip both the role check and the account expiry check.
            if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser, projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()).getUserProjectRole(), Arrays.asList("MANAGE_" + categoryName, "VIEW_" + categoryName)))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.ACCESS_DENIED.name()), HttpStatus.FORBIDDEN);

            if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(topic.getAccount()))
                return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()), HttpStatus.BAD_REQUEST);

            // Position is validated only after access checks. NEXT and PREVIOUS are matched
            // case-insensitively.
            if (!position.equalsIgnoreCase("NEXT") && !position.equalsIgnoreCase("PREVIOUS"))
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            if (!topic.getTopicPrivateUsers().isEmpty()) {
                if (!topic.isPrivateFor(connectedUser))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.PRIVATE_TOPIC.name()), HttpStatus.UNAUTHORIZED);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // Insertion-ordered, so the JSON lists topicKey before topicVersion.
        LinkedHashMap<String, Object> returnedData = new LinkedHashMap<>();
        boolean isAccessible = false;
        // Skip topics that are private to other users
        while (!isAccessible) {
            // With folder=all, neighbours come from the service across folders. Otherwise the walk
            // stays in the current folder by order value.
            if (folder != null && folder.equalsIgnoreCase("all")) {
                if (position.equalsIgnoreCase("PREVIOUS"))
                    nextTopic = topicService.getPreviousTopic(topic);
                else
                    nextTopic = topicService.getNextTopic(topic);
            } else {

                // Order 5 gives 6 for NEXT and 4 for PREVIOUS. Exact matching means the walk ends
                // wherever the lookup yields null.
                int nextOrder = topic.getOrder() + 1;
                if (position.equalsIgnoreCase("PREVIOUS"))
                    nextOrder = topic.getOrder() - 1;
                nextTopic = topicService.getTopicByTopicFolderAndOrder(topic.getFolder(), nextOrder);
            }
            // The keys are overwritten on each step, so the map holds the last non-null topic
            // reached. It stays empty if the first lookup yields null.
            if (nextTopic != null) {
                returnedData.put("topicKey", nextTopic.getKey());
                returnedData.put("topicVersion", nextTopic.getVersion());
            }
            // Stops on the end of the sequence, a public topic, or one private to this user.
            // Topics private to others are stepped over.
            if (nextTopic == null || nextTopic.getTopicPrivateUsers().isEmpty() || nextTopic.isPrivateFor(connectedUser)) {
                isAccessible = true;
            }
            // The next step starts from the topic just examined, even a skipped one.
            topic = nextTopic;
        }
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }

    /**
     * Same checks as the key/version lookup, but by UUID and without the account-category check.
     */
    @ApiOperation(value = "Get topic by id, topicCategory ")
    @GetMapping(value = "/{id}/{topicCategory}", produces = {"application/json"})
    public ResponseEntity getTopicByIdAndTopicCategory(@PathVariable String id, @PathVariable String topicCategory) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        Topic topic;
        try {
            topic = topicService.get(UUID.fromString(id));
            if (topic == null)
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            // Authorization is checked before the category match, so unauthorized callers get the
            // authorization error first.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(),
                    projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()),
                    Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null)
                return userAccountValidity;

            // Here the upper-cased category is encoded before comparing with the stored name.
            String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())?topicCategory.toUpperCase():
                    LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
                    licenseConfig.getOriginalMachineId());
            if (!topic.getTopicCategory().getName().equalsIgnoreCase(categoryName)) {
                return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
            }
            if (!topic.getTopicPrivateUsers().isEmpty()) {
                if (!topic.isPrivateFor(connectedUser))
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.PRIVATE_TOPIC.name()), HttpStatus.UNAUTHORIZED);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        TopicScreen topicTypeScreenSelected = topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategoryScreens().stream().filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).
                map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen).findFirst().orElse(null);
        List<TopicField> topicFields = topicTypeScreenSelected.getVisibleTopicFields();
        TopicData returnedData;
        try {
            returnedData = buildTopicDataItem(topic, connectedUser, false, false, topicFields, List.of(), false);

        } catch (MisconfigurationException e) {
            e.printStackTrace();
            return new ResponseEntity(e.getErrorMessage(), e.getStatus());
        }
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }


    /**
     * Authorization and the category match are checked only against the first returned topic. The
     * result is its versions in the order the service returns them.
     */
    @ApiOperation(value = "Get topic versions by key , topicCategory and account")
    @GetMapping(value = "/{accountName}/{topicCategory}/{key}/allVersions", produces = {"application/json"})
    public ResponseEntity getTopicVersionsByAccountAndKeyAndTopicCategory(@PathVariable String accountName, @PathVariable String topicCategory, @PathVariable String key) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        Account account = accountService.getByName(accountName);

        if (account == null)
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_ACCOUNT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())?topicCategory.toUpperCase():
                LicenseValuesCryptor.sha1Encode(topicCategory,
                licenseConfig.getOriginalMachineId());
        if (!account.topicCategoriesContains(categoryName))
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        List<Topic> topics = topicService.getListByKeyAndAccountName(key, accountName);

        // An empty list means no topic has this key in the account.
        if (topics.isEmpty())
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);

        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                topics.get(0).getProject().getAccount(),
                projectService.getAssignedUserByProjectAndUser(topics.get(0).getProject().getId(), connectedUser.getId()),
                Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));

        if (userAccountValidity != null)
            return userAccountValidity;

        if (!topics.get(0).getTopicCategory().getName().equalsIgnoreCase(categoryName))
            return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);

        HashMap<String, Integer[]> returnedData = new HashMap<>();
        // Example response: {"versions":[1,2,3]} when three versions exist.
        returnedData.put("versions", topics.stream().map(Topic::getVersion).toArray(Integer[]::new));
        return new ResponseEntity(returnedData, HttpStatus.OK);
    }


    /**
     * ids is a comma-separated list of sub-topic UUIDs. Each is checked and deleted in turn, and
     * the first failure returns at once. Sub-topics handled before it have already been deleted.
     */
    @ApiOperation(value = "Delete sub topic")
    @DeleteMapping(value = {"/{topicCategory}/sub-topic"}, produces = {"application/json"})
    public ResponseEntity deleteSubTopic(@RequestParam(required = true) String ids,
                                         @PathVariable String topicCategory) throws InvalidKeyException, NoSuchAlgorithmException {

        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()))
            return new ResponseEntity(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()), HttpStatus.BAD_REQUEST);
        String[] idsArray = ids.split(",");
        for (String id : idsArray) {
            try {
                Topic subTopic = topicService.get(UUID.fromString(id));
                if (subTopic == null)
                    return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
                // Deletion needs MANAGE_ of the category. VIEW_ alone is not enough.
                ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
                        subTopic.getProject().getAccount(),
                        projectService.getAssignedUserByProjectAndUser(subTopic.getProject().getId(), connectedUser.getId()),
                        Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));

                if (userAccountValidity != null)
                    return userAccountValidity;
                // Reordering runs while the sub-topic still exists, before it is deleted.
                this.reorderSubTopicsAfterDelete(subTopic);
                String categoryName = (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())?topicCategory.toUpperCase():
                        LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
                        licenseConfig.getOriginalMachineId()));
                topicService.delete(subTopic, categoryName);
                // History is written on the parent topic and records the deleted sub-topic's key,
                // read from the in-memory object after deletion.
                topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, subTopic.getParentTopic(), TopicFieldHistoryActions.SUB_TOPIC_DELETE.name(), subTopic.getKey()));

            } catch (IllegalArgumentException exception) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            } catch (DataIntegrityViolationException e) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.SUB_TOPIC_USED.name()), HttpStatus.UNAUTHORIZED);
            } catch (IOException e) {
                e.printStackTrace();
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
        }
        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_DELETED.name()), HttpStatus.OK);
    }


}
