/*
 * Carries one account package between the REST layer and its clients. It holds pricing, trial
 * length, limits on projects, topics and attachment size, topic category and feature names, and a
 * list of price ranges by user count. The Swagger annotations only shape the generated API
 * documentation: position orders the properties, and accessMode flags id, webTag and order as
 * read-only in the schema. Setters exist for every field, so the class itself enforces nothing. A
 * full constructor fills most fields at once, and the no-argument constructor lets a binder create
 * an empty instance and fill it through setters.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value="AccountPackageData", description="AccountPAckage Data Model")

public class AccountPackageData {

    /**
     * The id is a plain String, not a typed UUID, so nothing checks its format when it is set.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String id;
    @ApiModelProperty(position = 2, value = "name", example = "name")
    String  name;
    /**
     * annualPrice and trialDays are Strings, so no numeric parsing or range check happens here; a
     * value such as "abc" is stored as given.
     */
    @ApiModelProperty(position = 3, value = "annualPrice", example = "annualPrice")
    String annualPrice;
    @ApiModelProperty(position = 4, value = "trialDays", example = "trialDays")
    String trialDays;
    /**
     * The limits use Integer wrappers rather than int, so each can be null when a request leaves
     * it out. A primitive field would silently become 0 instead.
     */
    @ApiModelProperty(position = 6, value = "maxProjectsNumber", example = "maxProjectsNumber")
    Integer projectsNumber;
    @ApiModelProperty(position = 5, value = "topicsNumber", example = "topicsNumber")
    Integer topicsNumber;
    @ApiModelProperty(position = 6, value = "attachmentLimitMb", example = "attachmentLimitMb")
    Integer attachmentLimitMb;

    @ApiModelProperty(position = 7, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "webTag ; READ ONLY", example = "webTag ; READ ONLY")
    String webTag;
    @ApiModelProperty(position = 8, value = "topicCategories [names]", example = "topicCategories [names]")
    List<String> topicCategories;
    @ApiModelProperty(position = 9, value = "features [names]", example = "features [names]")
    List<String> features;
    @ApiModelProperty(position = 10, value = "description", example = "description")
    String  description;
    @ApiModelProperty(position = 11, value = "annualDiscount", example = "annualDiscount")
    Integer annualDiscount;
    /**
     * status is a boxed Boolean that stays null on the no-argument path. The full constructor
     * takes a primitive boolean and autoboxes it, so after that constructor it is never null.
     */
    @ApiModelProperty(position = 12, value = "status", example = "status")
    Boolean status;
    /**
     * order is a primitive int, so it reads 0 rather than null when it is never set.
     */
    @ApiModelProperty(position = 13, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "webTag ; READ ONLY", example = "webTag ; READ ONLY")
    int order;
    /**
     * Holds the nested tier entries. The list reference is stored as given, so a caller that keeps
     * the same list sees any later changes to it.
     */
    @ApiModelProperty(position = 14, value = "priceRanges", example = "priceRanges")
    List<AccountPackagePriceRangeData> priceRanges;

    public String getId() {
        return id;
    }
    public String getDescription() {
        return description;
    }
    public List<AccountPackagePriceRangeData> getPriceRanges() {
        return priceRanges;
    }
    public void setPriceRanges(List<AccountPackagePriceRangeData> priceRanges) {
        this.priceRanges = priceRanges;
    }

    public Integer getAnnualDiscount() {
        return annualDiscount;
    }
    public void setAnnualDiscount(Integer annualDiscount) {
        this.annualDiscount = annualDiscount;
    }
    public int getOrder() {
        return order;
    }
    public String getAnnualPrice() {
        return annualPrice;
    }
    public void setAnnualPrice(String annualPrice) {
        this.annualPrice = annualPrice;
    }
    public void setOrder(int order) {
        this.order = order;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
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


    public String getTrialDays() {
        return trialDays;
    }

    public void setTrialDays(String trialDays) {
        this.trialDays = trialDays;
    }

    public Integer getTopicsNumber() {
        return topicsNumber;
    }

    public void setTopicsNumber(Integer topicsNumber) {
        this.topicsNumber = topicsNumber;
    }

    public Integer getProjectsNumber() {
        return projectsNumber;
    }

    public void setProjectsNumber(Integer projectsNumber) {
        this.projectsNumber = projectsNumber;
    }

    public String getWebTag() {
        return webTag;
    }

    public void setWebTag(String webTag) {
        this.webTag = webTag;
    }

    public Integer getAttachmentLimitMb() {
        return attachmentLimitMb;
    }

    public void setAttachmentLimitMb(Integer attachmentLimitMb) {
        this.attachmentLimitMb = attachmentLimitMb;
    }

    /**
     * Assigns every field except annualPrice. That field has no parameter here and stays null
     * until setAnnualPrice is called. The boolean status is boxed into the Boolean field, and the
     * three lists are kept by reference, not copied.
     */
    public AccountPackageData(String id, String name, Integer annualDiscount, String trialDays, Integer projectsNumber, Integer topicsNumber, Integer attachmentLimitMb, String webTag, List<String> topicCategories, List<String> features, String description, boolean status, int order, List<AccountPackagePriceRangeData> priceRanges) {
        this.id = id;
        this.name = name;
        this.trialDays = trialDays;
        this.projectsNumber = projectsNumber;
        this.webTag = webTag;
        this.topicsNumber = topicsNumber;
        this.status = status;
        this.annualDiscount = annualDiscount;
        this.topicCategories = topicCategories;
        this.features = features;
        this.priceRanges = priceRanges;
        this.attachmentLimitMb = attachmentLimitMb;
        this.description = description;
        this.order = order;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    /**
     * Leaves every reference field null and order at 0. Callers must populate the instance through
     * the setters.
     */
    public AccountPackageData() {

    }

    public List<String> getTopicCategories() {
        return topicCategories;
    }

    public void setTopicCategories(List<String> topicCategories) {
        this.topicCategories = topicCategories;
    }
}
