package com.ralvetro.qacoverage.rest.account.settings.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Response model for an account expiration check. Every field is documented as READ_ONLY, so the
 * API docs show it as output only.
 */
public class AccountExpirationCheckData {

    /**
     * accountStatus response  variable
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "accountStatus", example = "accountStatus ; READ ONLY")
    int accountStatus;
    /**
     * remainingDays response  variable
     */
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "remainingDays", example = "remainingDays ; READ ONLY")
    long remainingDays;
    /**
     * alertCause response  variable
     */
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "alertCause", example = "alertCause ; READ ONLY")
    String alertCause;
    /**
     * contactMails response  variable
     */
    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "contactMails", example = "contactMails ; READ ONLY")
    List<String> contactMails;
    /**
     * supportTeamContact response variable
     */
    @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "supportTeamContact", example = "supportTeamContact")
    private String supportTeamContact;
    /**
     * Return accountStatus value
     *
     * @return int
     */
    public int getAccountStatus() {
        return accountStatus;
    }
    /**
     * Return supportTeamContact value
     *
     * @return String
     */
    public String getSupportTeamContact() {
        return supportTeamContact;
    }
    /**
     * Set supportTeamContact value
     *
     * @param supportTeamContact
     */
    public void setSupportTeamContact(String supportTeamContact) {
        this.supportTeamContact = supportTeamContact;
    }
    /**
     * Set accountStatus value
     *
     * @param accountStatus
     */
    public void setAccountStatus(int accountStatus) {
        this.accountStatus = accountStatus;
    }
    /**
     * Return remainingDays value
     *
     * @return long
     */
    public long getRemainingDays() {
        return remainingDays;
    }
    /**
     * Set remainingDays value
     *
     * @param remainingDays
     */
    public void setRemainingDays(long remainingDays) {
        this.remainingDays = remainingDays;
    }
    /**
     * Return contactMails value
     *
     * @return List<String>
     */
    public List<String> getContactMails() {
        return contactMails;
    }
    /**
     * Set contactMails value
     *
     * @param contactMails
     */
    public void setContactMails(List<String> contactMails) {
        // Stores the caller's list reference, not a copy. Later changes to that list show up in
        // this object.
        this.contactMails = contactMails;
    }
    
    /**
     * constructor
     *
     * @param accountStatus
     * @param remainingDays
     * @param alertCause
     * @param contactMails
     * @param supportTeamContact
     */
    public AccountExpirationCheckData(int accountStatus, long remainingDays, String alertCause, List<String> contactMails, String supportTeamContact) {
        // Values are stored as given, with no checks. contactMails keeps the caller's list
        // reference, and null is accepted for every reference field.
        super();
        this.accountStatus = accountStatus;
        this.remainingDays = remainingDays;
        this.alertCause = alertCause;
        this.contactMails = contactMails;
        this.supportTeamContact = supportTeamContact;
    }
    /**
     * Return alertCause value
     *
     * @return String
     */
    public String getAlertCause() {
        return alertCause;
    }
    /**
     * Set alertCause value
     *
     * @param alertCause
     */
    public void setAlertCause(String alertCause) {
        this.alertCause = alertCause;
    }
    /**
     * constructor
     */
    public AccountExpirationCheckData() {
        // Leaves accountStatus and remainingDays at 0 and the reference fields null. This lets a
        // JSON mapper build the object and fill it through setters.
        super();
    }
}
