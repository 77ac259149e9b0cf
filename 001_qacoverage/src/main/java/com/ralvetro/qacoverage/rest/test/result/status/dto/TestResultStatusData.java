/*
 * Describes one test result status as exchanged through the REST API. It carries an id, a list of
 * per-title entries, the account, a creation time, avatar and media references, a color, three
 * Boolean flags, a display order and a weight. The READ_ONLY markings only shape the generated API
 * docs: every field, those included, still has a public setter. The full constructor fills every
 * field, and the empty one leaves the object for a mapper to fill through the setters.
 */
package com.ralvetro.qacoverage.rest.test.result.status.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TestResultStatusData", description = " Test Result Status   Data Model")
public class TestResultStatusData {

    /**
     * accessMode READ_ONLY only changes the generated docs; setId can still change this value.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
    String id;

    @ApiModelProperty(position = 2, value = "titles", example = "titles")
    List<TestResultStatusTitleData> titles;

    @ApiModelProperty(position = 3, value = "accountName", example = "accountName")
    String accountName;

    /**
     * The description text says READ_ONLY but no accessMode is set, unlike id, isDefault and
     * order, so the docs do not flag it as read-only. The same holds for avatarPath below.
     */
    @ApiModelProperty(position = 4, value = "createdAt", example = "createdAt ;  READ_ONLY")
    String createdAt;

    @ApiModelProperty(position = 5, value = "avatarPath ; READ ONLY", example = "avatarPath ; READ ONLY")
    String     avatarPath;

    @ApiModelProperty(position = 6, value = "avatarKey", example = "avatarKey")
    String avatarKey;

    @ApiModelProperty(position = 7, value = "mediaId", example = "mediaId")
    String mediaId;

    @ApiModelProperty(position = 8, value = "color", example = "color")
    String color;

    /**
     * The three flags are Boolean objects, so each may be null as well as true or false, for
     * example after the empty constructor. Code that unboxes them must handle null.
     */
    @ApiModelProperty(position = 9, value = "isActive", example = "isActive")
    Boolean isActive;

    @ApiModelProperty(position = 10, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "isDefault ;  READ_ONLY", example = "isDefault ;  READ_ONLY")
    Boolean isDefault;

    @ApiModelProperty(position = 11, value = "isExecuted ", example = "isExecuted")
    Boolean isExecuted;

    /**
     * A primitive int, so it reads as 0 when never set rather than null, unlike weight.
     */
    @ApiModelProperty(position = 12, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ;  READ_ONLY", example = "order ;  READ_ONLY")
    int order;
    
    /**
     * An Integer may be null when the object comes from a mapper or the empty constructor. The
     * full constructor takes an int, so it always stores a non-null boxed value.
     */
    @ApiModelProperty(position = 13, value = "weight ", example = "weight ")
    Integer weight;
    
    public String getId() {
        return id;
    }
    
    
    

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getAvatarKey() {
        return avatarKey;
    }

    public void setAvatarKey(String avatarKey) {
        this.avatarKey = avatarKey;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<TestResultStatusTitleData> getTitles() {
        return titles;
    }

    public void setTitles(List<TestResultStatusTitleData> titles) {
        this.titles = titles;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Boolean getIsExecuted() {
        return isExecuted;
    }

    public void setIsExecuted(Boolean isExecuted) {
        this.isExecuted = isExecuted;
    }

    /**
     * Assigns every field from its arguments in declaration order. titles keeps the reference to
     * the caller's list, so later changes to that list show through this object. weight arrives as
     * a primitive int and is boxed, so 3 becomes Integer 3.
     */
    public TestResultStatusData(String id, List<TestResultStatusTitleData> titles, String accountName, String createdAt,
        String avatarPath, String avatarKey, String mediaId, String color, Boolean isActive, Boolean isDefault, Boolean isExecuted, int order, int weight) {
        this.id = id;
        this.titles = titles;
        this.accountName = accountName;
        this.createdAt = createdAt;
        this.avatarPath = avatarPath;
        this.avatarKey = avatarKey;
        this.mediaId = mediaId;
        this.color = color;
        this.isActive = isActive;
        this.isDefault = isDefault;
        this.isExecuted = isExecuted;
        this.order = order;
        this.weight = weight;

    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Leaves the object fields null and order at 0.
     */
    public TestResultStatusData() {
        super();
    }

}
