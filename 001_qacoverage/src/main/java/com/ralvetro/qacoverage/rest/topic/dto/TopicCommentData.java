/*
 * Models one comment on a topic for the API: the comment text and notification list that a client
 * supplies, plus id, link, author and timestamp fields that the Swagger annotations mark
 * READ_ONLY. That marking affects only the generated documentation; every field still has a public
 * setter and can be written. Timestamps are kept as strings with no format check.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicCommentData", description = "Topic Comment Data Model")
public class TopicCommentData {

    /**
     * All fields are package-private, so same-package classes can reach them directly as well as
     * through the accessors.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
    String id;

    @ApiModelProperty(position = 2, value = "comment", example = "comment")
    String comment;

    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "linkId ; READ ONLY", example = "linkId ; READ ONLY")
    String linkId;

    /**
     * createdById and createdBy both declare position 4, so their relative order in the generated
     * docs is not settled by that attribute.
     */
    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "createdById ;  READ_ONLY", example = "createdById  ;  READ_ONLY")
    String createdById;

    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "createdBy ;  READ_ONLY", example = "createdBy  ;  READ_ONLY")
    String createdBy;

    @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "createdByAvatarPath ;  READ_ONLY",
            example = "createdByAvatarPath  ;  READ_ONLY")
    String createdByAvatarPath;

    @ApiModelProperty(position = 6, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "createdAt ; READ ONLY", example = "createdAt ; READ ONLY")
    String createdAt;

    @ApiModelProperty(position = 7, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "updatedAt ; READ ONLY", example = "updatedAt ; READ ONLY")
    String updatedAt;

    /**
     * This is the only list field; its strings are not checked to be addresses, and it may be
     * null.
     */
    @ApiModelProperty(position = 8, value = "emailNotifications  ", example = "emailNotifications  ")
    List<String> emailNotifications;

    /**
     * The parameters list updatedAt before emailNotifications, while the body assigns them in the
     * reverse order. That order has no effect, because each assignment writes a distinct field,
     * but callers must pass arguments in the parameter order.
     */
    public TopicCommentData(String id, String comment, String linkId, String createdById, String createdBy, String createdByAvatarPath,
                            String createdAt, String updatedAt, List<String> emailNotifications) {
        this.id = id;
        this.comment = comment;
        this.linkId = linkId;
        this.createdById = createdById;
        this.createdBy = createdBy;
        this.createdByAvatarPath = createdByAvatarPath;
        this.createdAt = createdAt;
        this.emailNotifications = emailNotifications;
        this.updatedAt = updatedAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public List<String> getEmailNotifications() {
        return emailNotifications;
    }

    public void setEmailNotifications(List<String> emailNotifications) {
        this.emailNotifications = emailNotifications;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    /**
     * Leaves every field null. Alongside the all-field constructor, this is the way to build an
     * empty instance and fill it through setters.
     */
    public TopicCommentData() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByAvatarPath() {
        return createdByAvatarPath;
    }

    public void setCreatedByAvatarPath(String createdByAvatarPath) {
        this.createdByAvatarPath = createdByAvatarPath;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
