/*
 * Carries one account's data through the REST layer as a mutable bean whose Swagger annotations
 * describe it, with some fields marked read-only. The full constructor is the only place values
 * are changed on the way in: it rounds the two Double prices to two decimals and stores them as
 * strings, and it boxes primitive counts into Integer fields. The no-argument constructor and
 * setters store exactly what they are given. Two count getters turn a null field into 0, while the
 * other Integer getters can return null.
 */
package com.ralvetro.qacoverage.rest.account.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

@ApiModel(value = "AccountData", description = "Account Data Model")
public class AccountData {

    /**
     * Marked READ_ONLY only in the API model, yet setId can still change it like any other field.
     */
    @ApiModelProperty(position = 1, accessMode = AccessMode.READ_ONLY, value = "UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String id;

    @ApiModelProperty(position = 2, value = "name", example = "name")
    String name;

    @ApiModelProperty(position = 3, value = "annualPrice", example = "annualPrice")
    String annualPrice;

    @ApiModelProperty(position = 3, value = "monthlyPrice", example = "monthlyPrice")
    String monthlyPrice;

    /**
     * Kept as a Double exactly as passed, unlike the two price fields, which the constructor
     * rounds.
     */
    @ApiModelProperty(position = 3, value = "annualDiscount %", example = "annualDiscount %")
    Double annualDiscount;

    /**
     * The "yyyy-MM-dd" text is only documentation for the model, and the field itself holds a
     * Date.
     */
    @ApiModelProperty(position = 4, value = "yyyy-MM-dd", example = "yyyy-MM-dd")
    Date startDate;


    @ApiModelProperty(position = 5, value = "yyyy-MM-dd", example = "yyyy-MM-dd")
    Date endDate;

    @ApiModelProperty(position = 6, value = "timezone", example = "timezone")
    String timezone;

    @ApiModelProperty(position = 6, value = "localeName", example = "localeName")
    String localeName;
    @ApiModelProperty(position = 7, value = "language", example = "en/fr")
    String language;

    @ApiModelProperty(position = 8, accessMode = AccessMode.READ_ONLY, value = "activeUsersNumber ; READ ONLY", example = "activeUsersNumber ; READ ONLY")
    Integer activeUsersNumber;

    @ApiModelProperty(position = 9, value = "maxUsersNumber", example = "maxUsersNumber")
    Integer maxUsersNumber;

    @ApiModelProperty(position = 10, accessMode = AccessMode.READ_ONLY, value = "projectsNumber ; READ ONLY", example = "projectsNumber ; READ ONLY")
    Integer projectsNumber;


    @ApiModelProperty(position = 11, value = "maxProjectsNumber", example = "maxProjectsNumber")
    Integer maxProjectsNumber;

    @ApiModelProperty(position = 12, value = "maxTopicsNumber", example = "maxTopicsNumber")
    Integer maxTopicsNumber;

    @ApiModelProperty(position = 13, value = "displayLastUsedProject", example = "displayLastUsedProject")
    Integer displayLastUsedProject;

    /**
     * Held as a String rather than a Date, so it is stored and returned without any parsing.
     */
    @ApiModelProperty(position = 14, accessMode = AccessMode.READ_ONLY, value = "createdAt ; READ ONLY", example = "createdAt ; READ ONLY")
    String createdAt;

    @ApiModelProperty(position = 15, value = "attachmentLimit", example = "attachmentLimit")
    Integer attachmentLimit;

    /**
     * A primitive double, so it defaults to 0.0 and cannot be null, unlike the boxed numeric
     * fields.
     */
    @ApiModelProperty(position = 16, value = "actualAttachmentSize", example = "actualAttachmentSize")
    double actualAttachmentSize;

    @ApiModelProperty(position = 17, value = "licenseType", example = "licenseType : SAAS ; ON_PREMISE")
    String licenseType;


    @ApiModelProperty(position = 18, value = "notificationPollingFrequency", example = "notificationPollingFrequency")
    Integer notificationPollingFrequency;

    /**
     * Each list element is an insertion-ordered String-to-Integer map, and the constructor and
     * setter keep the reference they are given.
     */
    @ApiModelProperty(position = 19, value = "topicsNb", example = "topicsNb")
    List<LinkedHashMap<String, Integer>> topicsNb;

    /**
     * Leaves every object field null and actualAttachmentSize at 0.0, so only getActiveUsersNumber
     * and getProjectsNumber hide nulls by returning 0.
     */
    public AccountData() {

    }

    /**
     * Both price arguments must be non-null finite values, because new BigDecimal unboxes them, so
     * null throws NullPointerException and NaN or infinity throws NumberFormatException. The int
     * parameters are boxed, so counts set here are never null.
     */
    public AccountData(String id, String name, Double annualPrice, Double monthlyPrice, Double annualDiscount,
                       Date startDate,
                       Date endDate, String timezone, String localeName, String language, int activeUsersNumber, int maxUsersNumber, int projectsNumber,
                       int maxProjectsNumber, int maxTopicsNumber, int attachmentLimit, double actualAttachmentSize, int displayLastUsedProject,
                       int notificationPollingFrequency, String createdAt, String licenseType, List<LinkedHashMap<String, Integer>> topicsNb) {
        super();
        this.id = id;
        this.name = name;
        this.attachmentLimit = attachmentLimit;
        // BigDecimal(double) starts from the exact binary value of the double, then setScale(2,
        // HALF_UP) rounds it, for example 12.5 becomes "12.50" and 9.999 becomes "10.00".
        // toPlainString writes the digits without exponent notation.
        BigDecimal roundMonthlyPrice = new BigDecimal(monthlyPrice).setScale(2, RoundingMode.HALF_UP);
        this.monthlyPrice = roundMonthlyPrice.toPlainString();
        this.annualDiscount = annualDiscount;
        // Rounds the annual price the same way as the monthly price, while annualDiscount above is
        // left unrounded.
        BigDecimal roundAnnualPrice = new BigDecimal(annualPrice).setScale(2, RoundingMode.HALF_UP);
        this.annualPrice = roundAnnualPrice.toPlainString();
        this.startDate = startDate;
        this.endDate = endDate;
        this.timezone = timezone;
        this.actualAttachmentSize = actualAttachmentSize;
        this.language = language;
        this.topicsNb = topicsNb;
        this.activeUsersNumber = activeUsersNumber;
        this.maxUsersNumber = maxUsersNumber;
        this.projectsNumber = projectsNumber;
        this.displayLastUsedProject = displayLastUsedProject;
        this.maxProjectsNumber = maxProjectsNumber;
        this.maxTopicsNumber = maxTopicsNumber;
        this.createdAt = createdAt;
        this.notificationPollingFrequency = notificationPollingFrequency;
        this.localeName = localeName;
        this.licenseType = licenseType;
    }


    public Double getAnnualDiscount() {
        return annualDiscount;
    }

    public String getLicenseType() {
        return licenseType;
    }


    public List<LinkedHashMap<String, Integer>> getTopicsNb() {
        return topicsNb;
    }

    public void setTopicsNb(List<LinkedHashMap<String, Integer>> topicsNb) {
        this.topicsNb = topicsNb;
    }


    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public void setAnnualDiscount(Double annualDiscount) {
        this.annualDiscount = annualDiscount;
    }

    public String getLocaleName() {
        return localeName;
    }

    public double getActualAttachmentSize() {
        return actualAttachmentSize;
    }

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }

    public String getAnnualPrice() {
        return annualPrice;
    }

    /**
     * Stores the string as given, without the two-decimal rounding the constructor applies.
     */
    public void setAnnualPrice(String annualPrice) {
        this.annualPrice = annualPrice;
    }

    public String getMonthlyPrice() {
        return monthlyPrice;
    }

    /**
     * Like setAnnualPrice, this takes a string unchanged, so callers must format it themselves.
     */
    public void setMonthlyPrice(String monthlyPrice) {
        this.monthlyPrice = monthlyPrice;
    }

    public Integer getDisplayLastUsedProject() {
        return displayLastUsedProject;
    }

    public void setDisplayLastUsedProject(Integer displayLastUsedProject) {
        this.displayLastUsedProject = displayLastUsedProject;
    }

    /**
     * Returns int from an Integer field, so it returns 0 if the count was never set.
     */
    public int getActiveUsersNumber() {
        return activeUsersNumber != null ? activeUsersNumber : 0;
    }

    public Integer getMaxTopicsNumber() {
        return maxTopicsNumber;
    }

    public void setMaxTopicsNumber(Integer maxTopicsNumber) {
        this.maxTopicsNumber = maxTopicsNumber;
    }

    /**
     * Overloaded with setActiveUsersNumber(int), and Java picks this one for an Integer argument,
     * which may be null.
     */
    public void setActiveUsersNumber(Integer activeUsersNumber) {
        this.activeUsersNumber = activeUsersNumber;
    }

    public void setProjectsNumber(Integer projectsNumber) {
        this.projectsNumber = projectsNumber;
    }

    public void setMaxProjectsNumber(Integer maxProjectsNumber) {
        this.maxProjectsNumber = maxProjectsNumber;
    }

    /**
     * Chosen for a primitive argument, and the value is boxed, so after this call
     * getActiveUsersNumber returns it as set.
     */
    public void setActiveUsersNumber(int activeUsersNumber) {
        this.activeUsersNumber = activeUsersNumber;
    }

    public Integer getMaxUsersNumber() {
        return maxUsersNumber;
    }

    /**
     * Accepts null, and getMaxUsersNumber then returns null rather than 0.
     */
    public void setMaxUsersNumber(Integer maxUsersNumber) {
        this.maxUsersNumber = maxUsersNumber;
    }

    public Integer getMaxProjectsNumber() {
        return maxProjectsNumber;
    }

    /**
     * The int overload of setMaxProjectsNumber, which stores a boxed value that is never null.
     */
    public void setMaxProjectsNumber(int maxProjectsNumber) {
        this.maxProjectsNumber = maxProjectsNumber;
    }

    /**
     * Unboxes like getActiveUsersNumber and returns 0 if projectsNumber is null.
     */
    public int getProjectsNumber() {
        return projectsNumber != null ? projectsNumber : 0;
    }

    /**
     * The int overload, so after this call getProjectsNumber returns the value rather than the
     * null default of 0.
     */
    public void setProjectsNumber(int projectsNumber) {
        this.projectsNumber = projectsNumber;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getId() {
        return id;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getAttachmentLimit() {
        return attachmentLimit;
    }

    /**
     * Accepts null, in which case getAttachmentLimit returns null, whereas the full constructor
     * always sets a value.
     */
    public void setAttachmentLimit(Integer attachmentLimit) {
        this.attachmentLimit = attachmentLimit;
    }

    public void setActualAttachmentSize(double actualAttachmentSize) {
        this.actualAttachmentSize = actualAttachmentSize;
    }

    public Integer getNotificationPollingFrequency() {
        return notificationPollingFrequency;
    }

    public void setNotificationPollingFrequency(Integer notificationPollingFrequency) {
        this.notificationPollingFrequency = notificationPollingFrequency;
    }
}
