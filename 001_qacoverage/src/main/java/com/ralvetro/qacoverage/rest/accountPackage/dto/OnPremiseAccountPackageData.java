/*
 * Describes one on-premise account package: its name, prices, limits, lists of topic category and
 * feature names, display order and nested price ranges. Every getter and setter reads or writes
 * its field directly, and list references are kept as given rather than copied. The full
 * constructor fills every field except annualPrice, which stays null until setAnnualPrice is
 * called. The empty constructor leaves all fields at their defaults.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountPackageData", description = "AccountPAckage Data Model")
public class OnPremiseAccountPackageData {
    /**
     * Declared read-only in the API model, but setId still writes it freely.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String id;
    @ApiModelProperty(position = 2, value = "name", example = "name")
    String name;
    /**
     * Price and trial length are kept as text, so no numeric format or range is enforced here.
     */
    @ApiModelProperty(position = 3, value = "annualPrice", example = "annualPrice")
    String annualPrice;
    @ApiModelProperty(position = 4, value = "trialDays", example = "trialDays")
    String trialDays;
    /**
     * The limits are boxed Integer values, so each may be null, unlike the primitive order below.
     */
    @ApiModelProperty(position = 6, value = "maxProjectsNumber", example = "maxProjectsNumber")
    Integer projectsNumber;
    @ApiModelProperty(position = 5, value = "topicsNumber", example = "topicsNumber")
    Integer topicsNumber;
    @ApiModelProperty(position = 6, value = "attachmentLimitMb", example = "attachmentLimitMb")
    Integer attachmentLimitMb;
    @ApiModelProperty(position = 7, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "webTag ; READ ONLY", example = "webTag ; READ ONLY")
    String webTag;
    /**
     * These lists hold names, per the API note, and nothing here rejects duplicates or null
     * entries.
     */
    @ApiModelProperty(position = 8, value = "topicCategories [names]", example = "topicCategories [names]")
    List<String> topicCategories;
    @ApiModelProperty(position = 9, value = "features [names]", example = "features [names]")
    List<String> features;
    @ApiModelProperty(position = 10, value = "description", example = "description")
    String description;
    /**
     * The field is boxed, but the full constructor takes a primitive boolean, so an instance built
     * through it never has a null status.
     */
    @ApiModelProperty(position = 12, value = "status", example = "status")
    Boolean status;
    /**
     * This is a primitive int, so it reads 0 on an instance from the empty constructor until
     * setOrder is called.
     */
    @ApiModelProperty(position = 13, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "webTag ; READ ONLY", example = "webTag ; READ ONLY")
    int order;
    /**
     * Each nested range carries its own annualPrice alongside this package-level annualPrice
     * field.
     */
    @ApiModelProperty(position = 14, value = "priceRanges", example = "priceRanges")
    List<OnPremiseAccountPackagePriceRangeData> priceRanges;

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<OnPremiseAccountPackagePriceRangeData> getPriceRanges() {
        return priceRanges;
    }

    public void setPriceRanges(List<OnPremiseAccountPackagePriceRangeData> priceRanges) {
        this.priceRanges = priceRanges;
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
     * The arguments follow a different order from the fields, and there is no annualPrice
     * argument. For example, (id, name, "30", 5, 10, 100, tag, cats, feats, desc, true, 1, ranges)
     * sets trialDays "30", projectsNumber 5, topicsNumber 10, attachmentLimitMb 100, status true
     * and order 1, and leaves annualPrice null.
     */
    public OnPremiseAccountPackageData(String id, String name, String trialDays, Integer projectsNumber, Integer topicsNumber, Integer attachmentLimitMb, String webTag, List<String> topicCategories, List<String> features, String description, boolean status, int order, List<OnPremiseAccountPackagePriceRangeData> priceRanges) {
        this.id = id;
        this.name = name;
        this.trialDays = trialDays;
        this.projectsNumber = projectsNumber;
        this.webTag = webTag;
        this.topicsNumber = topicsNumber;
        this.status = status;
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

    public OnPremiseAccountPackageData() {
    }

    public List<String> getTopicCategories() {
        return topicCategories;
    }

    public void setTopicCategories(List<String> topicCategories) {
        this.topicCategories = topicCategories;
    }
}
