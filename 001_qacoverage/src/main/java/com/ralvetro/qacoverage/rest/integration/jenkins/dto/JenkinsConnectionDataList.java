/*
 * Wraps a list of JenkinsConnectionData together with an integer total, for list responses.
 */
package com.ralvetro.qacoverage.rest.integration.jenkins.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "JenkinsConnectionDataList" , description = "JenkinsConnection Data List Model")
public class JenkinsConnectionDataList {


    /**
     * Both fields have no access modifier, so code in the same package can read and write them
     * directly without the accessors.
     */
    @ApiModelProperty(position = 1,value = "total" , example = "total") int total;
    @ApiModelProperty(position = 2,value = "jenkinsConnections" , example = "jenkinsConnections") List<JenkinsConnectionData> jenkinsConnections;


    /**
     * Returns the stored total, which is set on its own and never derived from the list size. A
     * caller may store a total of 5 with a two-element list, and nothing reconciles the two.
     */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<JenkinsConnectionData> getJenkinsConnections() {
        return jenkinsConnections;
    }

    public void setJenkinsConnections(List<JenkinsConnectionData> jenkinsConnections) {
        this.jenkinsConnections = jenkinsConnections;
    }

    public JenkinsConnectionDataList(int total, List<JenkinsConnectionData> jenkinsConnections) {
        this.total = total;
        this.jenkinsConnections = jenkinsConnections;
    }

    public JenkinsConnectionDataList() {
    }
}
