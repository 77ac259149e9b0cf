/*
 * Carries a requested service and its free-text description as two unchecked strings, built either
 * by the two-argument constructor or by a binder through the setters.
 */
package com.ralvetro.qacoverage.rest.service.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A service the connected user asks the vendor for, with a free description.
 */
@ApiModel(value = "ServiceData", description = "Service Request Data Model")
public class ServiceData {

    /**
     * Free text; nothing here limits it to a known list of services.
     */
    @ApiModelProperty(position = 1, value = "service", example = "service")
    String service;

    @ApiModelProperty(position = 2, value = "description", example = "description")
    String description;

    public ServiceData() {
    }

    /**
     * Both parameters are Strings, service first; swapping them compiles silently.
     */
    public ServiceData(String service, String description) {
        this.service = service;
        this.description = description;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
