/*
 * Carries one topic between the REST layer and its callers as a mutable bean: identity and
 * version, topic type, creator, ordering, field values, statuses and sprint link, linked items,
 * folder path and visibility flags. The Swagger annotations only shape the generated API
 * description: position orders the properties, and accessMode or the value text marks the
 * read-only ones. An object is either built empty and filled through setters, or built through one
 * of two long positional constructors that fill different subsets of fields. Getters and setters
 * store and return list references without copying them.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fields are package-private, so other classes in this package can read and write them directly
 * without going through the setters.
 */
@ApiModel(value = "TopicData", description = "Topic Data Model")
public class TopicData {

    /**
     * Only the properties that set accessMode to READ_ONLY are flagged as read-only in the
     * generated model; the others only say so in their description text.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
    String id;
    @ApiModelProperty(position = 2, value = "version", example = "version")
    int version;
    @ApiModelProperty(position = 3, value = "key", example = "key")
    String key;
    @ApiModelProperty(position = 4, value = "topicTypeId", example = "topicTypeId")
    String topicTypeId;
    @ApiModelProperty(position = 5, value = "topicTypeName", example = "topicTypeName")
    String topicTypeName;
    @ApiModelProperty(position = 6, value = "topicTypeAvatarPath", example = "topicTypeAvatarPath")
    String topicTypeAvatarPath;
    /**
     * createdById, createdBy and isPublic all declare position 8 and no property declares 7, so
     * position alone does not fix their relative order in the docs. Here READ_ONLY appears only in
     * the value and example text, and accessMode keeps its default.
     */
    @ApiModelProperty(position = 8, value = "createdById ;  READ_ONLY", example = "createdById ;  READ_ONLY")
    String createdById;
    @ApiModelProperty(position = 8, value = "createdBy ;  READ_ONLY", example = "createdBy ;  READ_ONLY")
    String createdBy;
    @ApiModelProperty(position = 9, value = "createdByAvatarPath ;  READ_ONLY", example = "createdByAvatarPath ;  READ_ONLY")
    String createdByAvatarPath;
    @ApiModelProperty(position = 10, value = "order ;  READ_ONLY", example = "order ;  READ_ONLY")
    int order;
    @ApiModelProperty(position = 11, value = "topicItemFieldValueData", example = "topicItemFieldValueData")
    List<TopicItemFieldValueData> topicItemFieldValueDataList;

    @ApiModelProperty(position = 12, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "relatedStatuses;  READ_ONLY", example = "relatedStatuses;  READ_ONLY")
    List<String> relatedStatuses;

    /**
     * The docs name this property sprintTopicCategory while the field is sprintColumnCategory.
     * Only the second constructor and the setter fill it.
     */
    @ApiModelProperty(position = 13, value = "sprintTopicCategory", example = "sprintTopicCategory")
    String sprintColumnCategory;

    /**
     * Both constructors fill this field from a parameter named sprintId.
     */
    @ApiModelProperty(position = 14, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "relatedSprintId;  READ_ONLY", example = "relatedSprintId;  READ_ONLY")
    String relatedSprintId;

    /**
     * Neither constructor sets this list or the three linked-item lists below, so they stay null
     * until their setters are called.
     */
    @ApiModelProperty(position = 15, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "usedTestResultStatuses;  READ_ONLY", example = "usedTestResultStatuses;  READ_ONLY")
    List<TopicTestResultStatusData> usedTestResultStatuses;

    @ApiModelProperty(position = 16, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "linkedTestCases;  READ_ONLY", example = "linkedTestCases;  READ_ONLY")
    List<TopicLinkedItemData> linkedTestCases;

    @ApiModelProperty(position = 17, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "linkedTickets;  READ_ONLY", example = "linkedTickets;  READ_ONLY")
    List<TopicLinkedItemData> linkedTickets;

    @ApiModelProperty(position = 18, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "linkedRequirements;  READ_ONLY", example = "linkedRequirements;  READ_ONLY")
    List<TopicLinkedItemData> linkedRequirements;
    /**
     * Each element is a LinkedHashMap, so iterating one element returns its keys in the order they
     * were inserted. This class does not define which keys an element holds.
     */
    @ApiModelProperty(position = 19, value = "folderPath", example = "folderPath")
    List<LinkedHashMap<String, String>> folderPath;
    @ApiModelProperty(position = 20, value = "parentFolderTotalTopicsNb", example = "parentFolderTotalTopicsNb")
    int parentFolderTotalTopicsNb;
    /**
     * The docs name this property is_linked_to_test_run. The accessor pair
     * isLinkedToTestRun/setLinkedToTestRun gives a JavaBeans property named linkedToTestRun.
     */
    @ApiModelProperty(position = 21, value = "is_linked_to_test_run", example = "is_linked_to_test_run")
    boolean isLinkedToTestRun;

    /**
     * These two lists start as empty ArrayLists, so an object from the no-arg constructor returns
     * empty lists rather than null. Both full constructors overwrite them with whatever list is
     * passed in, and that argument may be null.
     */
    @ApiModelProperty(position = 22, value = "issuesIds", accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "[10010,11021]")
    List<JiraLinkedItemData> linkedJiraIssuesIds = new ArrayList<>();
    @ApiModelProperty(position = 23, value = "workItemsIds", accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "[1 , 2]")
    List<AzureLinkedItemData> linkedWorkItemsIds = new ArrayList<>();

    @ApiModelProperty(position = 24, value = "isPrivateForConnectedUser", example = "isPrivateForConnectedUser")
    boolean isPrivateForConnectedUser;

    /**
     * With the isPublic/setPublic accessor pair, JavaBeans introspection reports this property as
     * "public", not "isPublic".
     */
    @ApiModelProperty(position = 8, value = "isPublic", example = "isPublic")
    boolean isPublic;

    public String getTopicTypeId() {
        return topicTypeId;
    }

    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    public void setTopicTypeId(String topicTypeId) {
        this.topicTypeId = topicTypeId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public String getCreatedByAvatarPath() {
        return createdByAvatarPath;
    }

    /**
     * Reads the isLinkedToTestRun field; the boolean "is" prefix makes this the bean getter for
     * linkedToTestRun.
     */
    public boolean isLinkedToTestRun() {
        return isLinkedToTestRun;
    }

    public void setLinkedToTestRun(boolean linkedToTestRun) {
        isLinkedToTestRun = linkedToTestRun;
    }

    public int getParentFolderTotalTopicsNb() {
        return parentFolderTotalTopicsNb;
    }

    public void setParentFolderTotalTopicsNb(int parentFolderTotalTopicsNb) {
        this.parentFolderTotalTopicsNb = parentFolderTotalTopicsNb;
    }

    public void setCreatedByAvatarPath(String createdByAvatarPath) {
        this.createdByAvatarPath = createdByAvatarPath;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<LinkedHashMap<String, String>> getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(List<LinkedHashMap<String, String>> folderPath) {
        this.folderPath = folderPath;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes elements changes this
     * object's state.
     */
    public List<TopicItemFieldValueData> getTopicItemFieldValueDataList() {
        return topicItemFieldValueDataList;
    }

    public void setTopicItemFieldValueDataList(List<TopicItemFieldValueData> topicItemFieldValueDataList) {
        this.topicItemFieldValueDataList = topicItemFieldValueDataList;
    }

    /**
     * In this constructor createdById comes before createdBy, and the second constructor takes
     * them the other way round. Both are Strings, so arguments given in the wrong order still
     * compile and land in the swapped fields. This constructor leaves relatedStatuses,
     * sprintColumnCategory, usedTestResultStatuses and the three linked-item lists null.
     */
    public TopicData(String id, int version, String key, String topicTypeId, String topicTypeName, String topicTypeAvatarPath, String createdById, String createdBy, String createdByAvatarPath, int order, List<TopicItemFieldValueData> topicItemFieldValueDataList, String sprintId, List<LinkedHashMap<String, String>> folderPath, int parentFolderTotalTopicsNb, boolean isLinkedToTestRun, List<JiraLinkedItemData> linkedJiraIssuesIds, List<AzureLinkedItemData> linkedWorkItemsIds, boolean isPrivateForConnectedUser , boolean isPublic) {
        this.id = id;
        this.version = version;
        this.key = key;
        this.topicTypeId = topicTypeId;
        this.topicTypeName = topicTypeName;
        this.topicTypeAvatarPath = topicTypeAvatarPath;
        this.createdBy = createdBy;
        this.createdById = createdById;
        this.createdByAvatarPath = createdByAvatarPath;
        this.order = order;
        this.topicItemFieldValueDataList = topicItemFieldValueDataList;
        // The sprintId argument ends up in relatedSprintId; no field is named sprintId.
        this.relatedSprintId = sprintId;
        this.folderPath = folderPath;
        this.parentFolderTotalTopicsNb = parentFolderTotalTopicsNb;
        this.isLinkedToTestRun = isLinkedToTestRun;
        // The caller's list replaces the empty default, so passing null here makes
        // getLinkedJiraIssuesIds return null.
        this.linkedJiraIssuesIds = linkedJiraIssuesIds;
        this.linkedWorkItemsIds = linkedWorkItemsIds;
        this.isPrivateForConnectedUser = isPrivateForConnectedUser;
        this.isPublic = isPublic;
    }

    public List<TopicTestResultStatusData> getUsedTestResultStatuses() {
        return usedTestResultStatuses;
    }

    public void setUsedTestResultStatuses(List<TopicTestResultStatusData> usedTestResultStatuses) {
        this.usedTestResultStatuses = usedTestResultStatuses;
    }

    public String getSprintColumnCategory() {
        return sprintColumnCategory;
    }

    public void setSprintColumnCategory(String sprintColumnCategory) {
        this.sprintColumnCategory = sprintColumnCategory;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTopicTypeName() {
        return topicTypeName;
    }

    public List<TopicLinkedItemData> getLinkedTestCases() {
        return linkedTestCases;
    }

    public void setLinkedTestCases(List<TopicLinkedItemData> linkedTestCases) {
        this.linkedTestCases = linkedTestCases;
    }

    public List<TopicLinkedItemData> getLinkedTickets() {
        return linkedTickets;
    }

    public void setLinkedTickets(List<TopicLinkedItemData> linkedTickets) {
        this.linkedTickets = linkedTickets;
    }

    public List<TopicLinkedItemData> getLinkedRequirements() {
        return linkedRequirements;
    }

    public void setLinkedRequirements(List<TopicLinkedItemData> linkedRequirements) {
        this.linkedRequirements = linkedRequirements;
    }

    public void setTopicTypeName(String topicTypeName) {
        this.topicTypeName = topicTypeName;
    }

    public String getTopicTypeAvatarPath() {
        return topicTypeAvatarPath;
    }

    public void setTopicTypeAvatarPath(String topicTypeAvatarPath) {
        this.topicTypeAvatarPath = topicTypeAvatarPath;
    }

    /**
     * Leaves the String and most List fields null, the ints at 0 and the booleans false, except
     * the two lists that start empty. Use it when the object is to be filled through setters.
     */
    public TopicData() {
    }

    public List<String> getRelatedStatuses() {
        return relatedStatuses;
    }

    public void setRelatedStatuses(List<String> relatedStatuses) {
        this.relatedStatuses = relatedStatuses;
    }

    /**
     * Takes createdBy before createdById, the reverse of the first constructor. For example, the
     * argument list ("id-1", "name") fills createdBy with "id-1" here, but fills createdById with
     * "id-1" in the other constructor. Unlike the first constructor, this one also fills
     * relatedStatuses and sprintColumnCategory.
     */
    public TopicData(String id, int version, String key, String topicTypeId, String topicTypeName, String topicTypeAvatarPath, String createdBy, String createdById, String createdByAvatarPath, int order, List<TopicItemFieldValueData> topicItemFieldValueDataList, List<String> relatedStatuses, String sprintColumnCategory, String sprintId, List<LinkedHashMap<String, String>> folderPath, int parentFolderTotalTopicsNb, boolean isLinkedToTestRun, List<JiraLinkedItemData> linkedIssuesIds, List<AzureLinkedItemData> linkedWorkItemsIds, boolean isPrivateForConnectedUser , boolean isPublic) {
        this.id = id;
        this.version = version;
        this.key = key;
        this.topicTypeId = topicTypeId;
        this.topicTypeName = topicTypeName;
        this.topicTypeAvatarPath = topicTypeAvatarPath;
        this.createdBy = createdBy;
        this.createdById = createdById;
        this.createdByAvatarPath = createdByAvatarPath;
        this.order = order;
        this.topicItemFieldValueDataList = topicItemFieldValueDataList;
        this.relatedStatuses = relatedStatuses;
        this.sprintColumnCategory = sprintColumnCategory;
        this.relatedSprintId = sprintId;
        this.parentFolderTotalTopicsNb = parentFolderTotalTopicsNb;
        this.folderPath = folderPath;
        this.isLinkedToTestRun = isLinkedToTestRun;
        this.linkedJiraIssuesIds = linkedIssuesIds;
        this.linkedWorkItemsIds = linkedWorkItemsIds;
        this.isPrivateForConnectedUser = isPrivateForConnectedUser;
        this.isPublic = isPublic;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public String getRelatedSprintId() {
        return relatedSprintId;
    }

    public void setRelatedSprintId(String relatedSprintId) {
        this.relatedSprintId = relatedSprintId;
    }

    public List<JiraLinkedItemData> getLinkedJiraIssuesIds() {
        return linkedJiraIssuesIds;
    }

    public void setLinkedJiraIssuesIds(List<JiraLinkedItemData> linkedJiraIssuesIds) {
        this.linkedJiraIssuesIds = linkedJiraIssuesIds;
    }

    public List<AzureLinkedItemData> getLinkedWorkItemsIds() {
        return linkedWorkItemsIds;
    }

    public void setLinkedWorkItemsIds(List<AzureLinkedItemData> linkedWorkItemsIds) {
        this.linkedWorkItemsIds = linkedWorkItemsIds;
    }

    /**
     * Reads the isPrivateForConnectedUser field; with setPrivateForConnectedUser it forms the bean
     * property privateForConnectedUser.
     */
    public boolean isPrivateForConnectedUser() {
        return isPrivateForConnectedUser;
    }

    public void setPrivateForConnectedUser(boolean privateForConnectedUser) {
        isPrivateForConnectedUser = privateForConnectedUser;
    }
}
