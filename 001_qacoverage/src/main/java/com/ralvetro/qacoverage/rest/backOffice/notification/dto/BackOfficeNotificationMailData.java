/*
 * Carries a back-office notification mail recipient between client and server, both when
 * recipients are listed and when one is created or patched.
 */
package com.ralvetro.qacoverage.rest.backOffice.notification.dto;

import io.swagger.annotations.ApiModelProperty;

/**
 * A back-office notification mail recipient. isActive is a Boolean so that a patch can leave it
 * out (null keeps the stored value).
 */
public class BackOfficeNotificationMailData {
    /**
     * Server-assigned UUID; READ_ONLY only marks it so in the Swagger docs, and the setter still
     * binds it from a request.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID", example = "UUID")
    String id;
    @ApiModelProperty(position = 2, value = "email", example = "email")
    String email;
    @ApiModelProperty(position = 3, value = "isActive", example = "true")
    Boolean isActive;
    /**
     * Free-text category; no list of allowed values is checked here.
     */
    @ApiModelProperty(position = 4, value = "category", example = "category")
    String category;

    public BackOfficeNotificationMailData(String id, String email, Boolean isActive, String category) {
        this.id = id;
        this.email = email;
        this.isActive = isActive;
        this.category = category;
    }

    /**
     * No-argument constructor for request binding; every field starts null.
     */
    public BackOfficeNotificationMailData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Named getIsActive rather than isIsActive, so the bean property stays isActive and the getter
     * can return null for a wrapper Boolean.
     */
    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
