/*
 * Names one feature of an account by id and name. The id identifies the feature; the name comes
 * along in responses for display.
 */
package com.ralvetro.qacoverage.rest.account.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

/**
 * Pairs a feature id with its name. Requests only need the id.
 */
@ApiModel(value = "AccountFeatureData", description = "AccountFeatureData Data Model")
public class AccountFeatureData {

    /**
     * The feature's UUID as text; no format check is made here.
     */
    @ApiModelProperty(position = 1, value = "UUID", example = "UUID")
    String featureId;

    /**
     * READ_ONLY only shapes the Swagger documentation; a client that still sends featureName has
     * it bound by the setter like any other field.
     */
    @ApiModelProperty(position = 2, accessMode = AccessMode.READ_ONLY, value = "featureName ; READ ONLY", example = "featureName ; READ ONLY")
    String featureName;


    public AccountFeatureData(String featureId, String featureName) {
        this.featureId = featureId;
        this.featureName = featureName;
    }


    public AccountFeatureData() {
    }


    public String getFeatureId() {
        return featureId;
    }


    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }


    public String getFeatureName() {
        return featureName;
    }


    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

}
