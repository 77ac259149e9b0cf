package com.ralvetro.qacoverage.rest.account.settings.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Account settings model. Only id is documented as read-only. The max* limits for users, projects
 * and topics sit beside matching consumed* counters. Boxed Integer fields can be null when unset.
 * actualAttachmentSize is a primitive double and is never null.
 */
@ApiModel(value = "AccountSettingsData", description = "AccountSettingsData Data Model")
public class AccountSettingsData {
    
    /**
     * id  variable
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String id;
    
    /**
     * name  variable
     */
    @ApiModelProperty(position = 2, value = "name", example = "name")
    String name;
    /**
     * plan  variable
     */
    @ApiModelProperty(position = 3, value = "plan", example = "plan")
    String plan;
    /**
     * language  variable
     */
    @ApiModelProperty(position = 4, value = "language", example = "language")
    String language;
    /**
     * createdAt  variable
     */
    @ApiModelProperty(position = 3, value = "createdAt", example = "createdAt")
    String createdAt;
    /**
     * timezone  variable
     */
    @ApiModelProperty(position = 4, value = "timezone", example = "timezone")
    String timezone;
    /**
     * localeName variable
     */
    @ApiModelProperty(position = 6, value = "localeName", example = "localeName")
    String localeName;
    /**
     * maxUsersNumber  variable
     */
    @ApiModelProperty(position = 5, value = "maxUsersNumber", example = "maxUsersNumber")
    Integer maxUsersNumber;
    /**
     * maxProjectsNumber  variable
     */
    @ApiModelProperty(position = 6, value = "maxProjectsNumber", example = "maxProjectsNumber")
    Integer maxProjectsNumber;
    /**
     * maxTopicsNumber  variable
     */
    @ApiModelProperty(position = 7, value = "maxTopicsNumber", example = "maxTopicsNumber")
    Integer maxTopicsNumber;
    /**
     * recentProjectsNumber  variable
     */
    @ApiModelProperty(position = 8, value = "recentProjectsNumber", example = "recentProjectsNumber")
    Integer recentProjectsNumber;
    /**
     * topicCategories  variable
     */
    @ApiModelProperty(position = 9, value = "topicCategories", example = "topicCategories")
    List<String> topicCategories;
    /**
     * consumedUsersNumber  variable
     */
    @ApiModelProperty(position = 10, value = "consumedUsersNumber", example = "consumedUsersNumber")
    Integer consumedUsersNumber;
    /**
     * consumedProjectsNumber  variable
     */
    @ApiModelProperty(position = 11, value = "consumedProjectsNumber", example = "consumedProjectsNumber")
    Integer consumedProjectsNumber;
    /**
     * consumedTopicsNumber  variable
     */
    @ApiModelProperty(position = 12, value = "consumedTopicsNumber", example = "consumedTopicsNumber")
    Integer consumedTopicsNumber;  
    /**
     * attachmentLimit  variable
     */
    @ApiModelProperty(position = 13, value = "attachmentLimit", example = "attachmentLimit")
    Integer attachmentLimit;
    /**
     * actualAttachmentSize  variable
     */
    @ApiModelProperty(position = 14, value = "actualAttachmentSize", example = "actualAttachmentSize")
    double actualAttachmentSize ;
    /**
     * features  variable
     */
    @ApiModelProperty(position = 9, value = "features", example = "features")
    List<String> features;
    
    /**
     * notificationPollingFrequency  variable
     */
    @ApiModelProperty(position = 18, value = "notificationPollingFrequency", example = "notificationPollingFrequency")
    Integer notificationPollingFrequency;
    
 
    
    /**
     * @return the id
     */
    public String getId() {
        // id is documented as read-only, but this class still lets it be set through the setter
        // and constructor.
        return id;
    }
    
    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return the consumedUsersNumber
     */
    public Integer getConsumedUsersNumber() {
        return consumedUsersNumber;
    }
    
    /**
     * @param consumedUsersNumber the consumedUsersNumber to set
     */
    public void setConsumedUsersNumber(Integer consumedUsersNumber) {
        this.consumedUsersNumber = consumedUsersNumber;
    }
    
    /**
     * @return the consumedProjectsNumber
     */
    public Integer getConsumedProjectsNumber() {
        return consumedProjectsNumber;
    }
    
    /**
     * @param consumedProjectsNumber the consumedProjectsNumber to set
     */
    public void setConsumedProjectsNumber(Integer consumedProjectsNumber) {
        this.consumedProjectsNumber = consumedProjectsNumber;
    }
    
    /**
     * @return the consumedTopicsNumber
     */
    public Integer getConsumedTopicsNumber() {
        return consumedTopicsNumber;
    }
    
    /**
     * @param consumedTopicsNumber the consumedTopicsNumber to set
     */
    public void setConsumedTopicsNumber(Integer consumedTopicsNumber) {
        this.consumedTopicsNumber = consumedTopicsNumber;
    }
    
    /**
     * Return plan value
     *
     * @return String
     */
    public String getPlan() {
        return plan;
    }
    
    /**
     * Return features value
     *
     * @return List<String>
     */
    public List<String> getFeatures() {
        // Returns the stored list itself, not a copy. Edits made through it change this object.
        return features;
    }
    
    /**
     * Set features value
     *
     * @param features
     */
    public void setFeatures(List<String> features) {
        this.features = features;
    }
    
    /**
     * Set plan value
     *
     * @param plan
     */
    public void setPlan(String plan) {
        this.plan = plan;
    }
    
    /**
     * Return language value
     *
     * @return String
     */
    public String getLanguage() {
        return language;
    }
    
    /**
     * Set language value
     *
     * @param language
     */
    public void setLanguage(String language) {
        this.language = language;
    }
    
    /**
     * Return createdAt value
     *
     * @return String
     */
    public String getCreatedAt() {
        return createdAt;
    }
    
    /**
     * Set createdAt value
     *
     * @param createdAt
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    
    /**
     * Return timezone value
     *
     * @return String
     */
    public String getTimezone() {
        return timezone;
    }
    
    /**
     * Set timezone value
     *
     * @param timezone
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
    
    /**
     * Return maxUsersNumber value
     *
     * @return Integer
     */
    public Integer getMaxUsersNumber() {
        // May return null when the object was built with the no-arg constructor and the value was
        // never set.
        return maxUsersNumber;
    }
    
    /**
     * Set maxUsersNumber value
     *
     * @param maxUsersNumber
     */
    public void setMaxUsersNumber(Integer maxUsersNumber) {
        this.maxUsersNumber = maxUsersNumber;
    }
    
    /**
     * Return maxProjectsNumber value
     *
     * @return Integer
     */
    public Integer getMaxProjectsNumber() {
        return maxProjectsNumber;
    }
    
    /**
     * Set maxProjectsNumber value
     *
     * @param maxProjectsNumber
     */
    public void setMaxProjectsNumber(Integer maxProjectsNumber) {
        this.maxProjectsNumber = maxProjectsNumber;
    }
    
    /**
     * Return maxTopicsNumber value
     *
     * @return Integer
     */
    public Integer getMaxTopicsNumber() {
        return maxTopicsNumber;
    }
    
    /**
     * Set maxTopicsNumber value
     *
     * @param maxTopicsNumber
     */
    public void setMaxTopicsNumber(Integer maxTopicsNumber) {
        this.maxTopicsNumber = maxTopicsNumber;
    }
    
    /**
     * Return recentProjectsNumber value
     *
     * @return Integer
     */
    public Integer getRecentProjectsNumber() {
        return recentProjectsNumber;
    }
    
    /**
     * Set recentProjectsNumber value
     *
     * @param recentProjectsNumber
     */
    public void setRecentProjectsNumber(Integer recentProjectsNumber) {
        this.recentProjectsNumber = recentProjectsNumber;
    }
    
    /**
     * Return topicCategories value
     *
     * @return List<String>
     */
    public List<String> getTopicCategories() {
        // Returns the stored list itself. Callers that modify it modify this object.
        return topicCategories;
    }
    
    /**
     * Set topicCategories value
     *
     * @param topicCategories
     */
    public void setTopicCategories(List<String> topicCategories) {
        this.topicCategories = topicCategories;
    }
    
    
    /**
     * Return localeName value
     *
     * @return String
     */
    public String getLocaleName() {
        return localeName;
    }
    
    /**
     * Set localeName value
     *
     * @param localeName
     */
    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }
    
    /**
     * Return attachmentLimit value
     *
     * @return Integer
     */
    public Integer getAttachmentLimit() {
        return attachmentLimit;
    }
    
    /**
     * Set attachmentLimit value
     *
     * @param attachmentLimit
     */
    public void setAttachmentLimit(Integer attachmentLimit) {
        this.attachmentLimit = attachmentLimit;
    }
    
    /**
     * Return actualAttachmentSize value
     *
     * @return double
     */
    public double getActualAttachmentSize() {
        // Primitive double, so it defaults to 0.0 instead of null. An unset value cannot be told
        // apart from a real 0.0.
        return actualAttachmentSize;
    }
    
    /**
     * Set actualAttachmentSize value
     *
     * @param actualAttachmentSize
     */
    public void setActualAttachmentSize(double actualAttachmentSize) {
        this.actualAttachmentSize = actualAttachmentSize;
    }
    
    /**
     * constructor
     *
     * @param id
     * @param name
     * @param plan
     * @param language
     * @param createdAt
     * @param timezone
     * @param localeName
     * @param maxUsersNumber
     * @param maxProjectsNumber
     * @param maxTopicsNumber
     * @param attachmentLimit
     * @param actualAttachmentSize
     * @param recentProjectsNumber
     * @param notificationPollingFrequency
     * @param topicCategories
     * @param features
     * @param consumedUsersNumber
     * @param consumedProjectsNumber
     * @param consumedTopicsNumber
     */
    public AccountSettingsData(String id, String name, String plan, String language, String createdAt, String timezone, String localeName, Integer maxUsersNumber,
            Integer maxProjectsNumber, Integer maxTopicsNumber, Integer attachmentLimit, double actualAttachmentSize,  Integer  recentProjectsNumber,
            int notificationPollingFrequency, List<String> topicCategories, List<String> features, Integer consumedUsersNumber, Integer consumedProjectsNumber,
            Integer consumedTopicsNumber) {
        // The argument order differs from the field order. localeName comes seventh, and
        // attachmentLimit and actualAttachmentSize come before recentProjectsNumber.
        // notificationPollingFrequency is a primitive int placed before the two lists. Callers
        // must follow this order, since several neighbouring arguments share a type.
        super();
        this.id = id;
        this.name = name;
        this.plan = plan;
        this.localeName = localeName;
        this.language = language;
        this.createdAt = createdAt;
        this.timezone = timezone;
        this.maxUsersNumber = maxUsersNumber;
        this.maxProjectsNumber = maxProjectsNumber;
        this.maxTopicsNumber = maxTopicsNumber;
        this.recentProjectsNumber = recentProjectsNumber;
        // The list is kept by reference, so the caller and this object share it.
        this.topicCategories = topicCategories;
        this.consumedUsersNumber = consumedUsersNumber;
        this.consumedProjectsNumber = consumedProjectsNumber;
        this.consumedTopicsNumber = consumedTopicsNumber;
        this.attachmentLimit = attachmentLimit;
        // The int argument is autoboxed, so this constructor never leaves
        // notificationPollingFrequency null. Passing a null Integer variable here throws
        // NullPointerException on unboxing.
        this.notificationPollingFrequency = notificationPollingFrequency;
        this.actualAttachmentSize = actualAttachmentSize ;
        // The features list is kept by reference, not copied.
        this.features=features;
    }
    
    /**
     * Return notificationPollingFrequency value
     *
     * @return Integer
     */
    public Integer getNotificationPollingFrequency() {
        // Can be null only when the no-arg constructor was used and the setter was not called.
        return notificationPollingFrequency;
    }
    
    /**
     * Set notificationPollingFrequency value
     *
     * @param notificationPollingFrequency
     */
    public void setNotificationPollingFrequency(Integer notificationPollingFrequency) {
        this.notificationPollingFrequency = notificationPollingFrequency;
    }
    
    /**
     * constructor
     */
    public AccountSettingsData() {
        // All Integer, String and List fields start null, and actualAttachmentSize starts at 0.0.
        super();
    }
    
}
