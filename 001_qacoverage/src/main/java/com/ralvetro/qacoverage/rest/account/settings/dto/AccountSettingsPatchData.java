package com.ralvetro.qacoverage.rest.account.settings.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Request body for changing account settings. Every field is a boxed or reference type, so any of
 * them can be null when left out of the request.
 */
@ApiModel(value = "AccountSettingsPatchData", description = "AccountSettingsPatch  Data Model")
public class AccountSettingsPatchData {
    
    /**
     * timezone  variable
     */
    @ApiModelProperty(position = 1, value = "timezone", example = "timezone")
    String timezone;
    /**
     * displayLastUsedProject  variable
     */
    @ApiModelProperty(position = 2, value = "displayLastUsedProject", example = "displayLastUsedProject")
    Integer displayLastUsedProject;
    /**
     * localeName  variable
     */
    @ApiModelProperty(position = 3, value = "localeName", example = "localeName")
    String localeName;
    
    /**
     * notificationPollingFrequency  variable
     */
    @ApiModelProperty(position = 4, value = "notificationPollingFrequency", example = "notificationPollingFrequency")
    Integer notificationPollingFrequency;
    
    /**
     * Return timezone value
     *
     * @return String
     */
    public String getTimezone() {
        return timezone;
    }
    
    /**
     * constructor
     *
     * @param timezone
     * @param displayLastUsedProject
     * @param localeName
     */
    public AccountSettingsPatchData(String timezone, Integer displayLastUsedProject, String localeName) {
        // This constructor does not set notificationPollingFrequency. It stays null until
        // setNotificationPollingFrequency is called.
        super();
        this.timezone = timezone;
        this.displayLastUsedProject = displayLastUsedProject;
        this.localeName = localeName;
    }
    
    /**
     * Return notificationPollingFrequency value
     *
     * @return Integer
     */
    public Integer getNotificationPollingFrequency() {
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
     * Return displayLastUsedProject value
     *
     * @return Integer
     */
    public Integer getDisplayLastUsedProject() {
        // Integer rather than boolean, and null when the request omitted it.
        return displayLastUsedProject;
    }
    
    /**
     * Set displayLastUsedProject value
     *
     * @param displayLastUsedProject
     */
    public void setDisplayLastUsedProject(Integer displayLastUsedProject) {
        this.displayLastUsedProject = displayLastUsedProject;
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
     * constructor
     */
    public AccountSettingsPatchData() {
        // Leaves all four fields null. A JSON mapper can then fill only the properties present in
        // the request.
        super();
    }
    
}
