/*
 * Request body model for the SaaS registration endpoint: language, account name, email, package
 * web tag, user count and billing cycle. The controller checks that every field is present, that
 * usersNumber is non-zero and that language and packageWebTag match stored records. It then builds
 * the account from these values.
 */
package com.ralvetro.qacoverage.rest.subscription.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Pattern;

@ApiModel(value = "RegisterData", description = "Register  Data Model")
public class SaasRegisterData {


    @ApiModelProperty(position = 3, value = "Language", example = "fr")
    @Pattern(regexp = "en / fr")
    String language;
    @ApiModelProperty(position = 4, value = "accountName", example = "accountName")
    String accountName;
    @ApiModelProperty(position = 5, value = "email : email", example = "example@domain.com")
    String email;
    @ApiModelProperty(position = 6, value = "packageWebTag", example = "packageWebTag")
    String packageWebTag;
    /**
     * Multiplied by the price range's per-user price to give the monthly price, and must be
     * non-null and non-zero to pass validation.
     */
    @ApiModelProperty(position = 7, value = "usersNumber", example = "usersNumber")
    Integer usersNumber;

    /**
     * Required by the controller and upper-cased before it is stored on the account.
     */
    @ApiModelProperty(position = 5, value = "billingCycle", example = "MONTHLY / YEARLY")
    String billingCycle;

    /**
     * Does not set billingCycle, so it stays null until setBillingCycle is called, and the
     * controller rejects a null billingCycle.
     */
    public SaasRegisterData(@Pattern(regexp = "en / fr") String language, String accountName, String email,
                            String packageWebTag, Integer usersNumber) {
        this.language = language;
        this.accountName = accountName;
        this.email = email;
        this.packageWebTag = packageWebTag;
        this.usersNumber = usersNumber;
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

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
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
     * Leaves every field null, so request binding can create the object and then fill it through
     * the setters.
     */
    public SaasRegisterData() {

    }
}
