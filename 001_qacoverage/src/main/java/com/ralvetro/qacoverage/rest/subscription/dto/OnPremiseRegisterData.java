/*
 * Request body model for an on-premise package registration, holding language, email, package tag,
 * password, user count and billing cycle. Its fields are package-private and are read and written
 * through plain getters and setters. It adds a password and drops the account name that the SaaS
 * model carries.
 */
package com.ralvetro.qacoverage.rest.subscription.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Pattern;

@ApiModel(value = "Onpremise RegisterData", description = "Register OnPremise package Data Model")
public class OnPremiseRegisterData {

    @ApiModelProperty(position = 1, value = "Language", example = "fr")
    @Pattern(regexp = "en / fr")
    String language;
    @ApiModelProperty(position = 2, value = "email : email", example = "example@domain.com")
    String email;
    @ApiModelProperty(position = 3, value = "packageWebTag", example = "packageWebTag ; OnPRemise")
    String packageWebTag;

    /**
     * Held as plain text in the object and returned as is by getPassword.
     */
    @ApiModelProperty(position = 4, value = "password", example = "password")
    String password;
    @ApiModelProperty(position = 5, value = "usersNumber", example = "usersNumber")
    Integer usersNumber;

    /**
     * The documented values are YEARLY and PERPETUAL, unlike the MONTHLY and YEARLY cycles of the
     * SaaS model.
     */
    @ApiModelProperty(position = 6, value = "billingCycle", example = "YEARLY / PERPETUAL")
    String billingCycle;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Fills every field, billingCycle included, so an object built this way needs no setter calls.
     */
    public OnPremiseRegisterData(@Pattern(regexp = "en / fr") String language, String email,
                                 String packageWebTag, String password, Integer usersNumber, String billingCycle) {
        this.language = language;
        this.email = email;
        this.packageWebTag = packageWebTag;
        this.password=password;
        this.usersNumber = usersNumber;
        this.billingCycle = billingCycle;
    }

    public String getBillingCycle() {
        return billingCycle;
    }

    public void setBillingCycle(String billingCycle) {
        this.billingCycle = billingCycle;
    }

    public Integer getUsersNumber() {
        return usersNumber;
    }

    public void setUsersNumber(Integer usersNumber) {
        this.usersNumber = usersNumber;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPackageWebTag() {
        return packageWebTag;
    }

    public void setPackageWebTag(String packageWebTag) {
        this.packageWebTag = packageWebTag;
    }

    /**
     * Empty constructor that leaves every field null; the JSON binding of request bodies can use
     * it and then fill the fields through the setters.
     */
    public OnPremiseRegisterData() {

    }
}
