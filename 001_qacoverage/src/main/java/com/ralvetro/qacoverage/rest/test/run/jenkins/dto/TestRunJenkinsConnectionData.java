/*
 * Describes the link between a test run and a build connection as a plain bean documented for
 * Swagger. It holds its own id, the connection id, the connection's name and the job name.
 */
package com.ralvetro.qacoverage.rest.test.run.jenkins.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

@ApiModel(value = "TestRunJenkinsConnectionData", description = "TestRunJenkinConnection  Data Model")
public class TestRunJenkinsConnectionData {


    /**
     * READ_ONLY marks id in the generated docs as a value the server fills in. This is
     * documentation only, because the setter still lets any code change it.
     */
    @ApiModelProperty(position = 1, accessMode = READ_ONLY, value = "UUID ;  READ_ONLY", example = "UUID  ;  READ_ONLY")
    String id;

    /**
     * Unlike the name below, the connection id carries no READ_ONLY mark, so the docs present it
     * as a value a client may send.
     */
    @ApiModelProperty(position = 2, value = "UUID ;  jenkinsConnectionId", example = "UUID  ;  jenkinsConnectionId")
    String jenkinsConnectionId;


    @ApiModelProperty(position = 3, accessMode = READ_ONLY, value = "jenkinsConnectionName ;  READ_ONLY", example = "jenkinsConnectionName ;  READ_ONLY")
    String jenkinsConnectionName;

    @ApiModelProperty(position = 4, value = "jenkinsJobName", example = "jenkinsJobName")
    String jenkinsJobName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJenkinsConnectionId() {
        return jenkinsConnectionId;
    }

    public void setJenkinsConnectionId(String jenkinsConnectionId) {
        this.jenkinsConnectionId = jenkinsConnectionId;
    }

    public String getJenkinsJobName() {
        return jenkinsJobName;
    }

    public void setJenkinsJobName(String jenkinsJobName) {
        this.jenkinsJobName = jenkinsJobName;
    }

    /**
     * The arguments follow field order: id, connection id, connection name, job name, all Strings.
     */
    public TestRunJenkinsConnectionData(String id, String jenkinsConnectionId, String jenkinsConnectionName, String jenkinsJobName) {
        this.id = id;
        this.jenkinsConnectionId = jenkinsConnectionId;
        this.jenkinsConnectionName = jenkinsConnectionName;
        this.jenkinsJobName = jenkinsJobName;
    }

    public String getJenkinsConnectionName() {
        return jenkinsConnectionName;
    }

    public void setJenkinsConnectionName(String jenkinsConnectionName) {
        this.jenkinsConnectionName = jenkinsConnectionName;
    }

    /**
     * Builds an empty object with all four fields null, for filling through the setters.
     */
    public TestRunJenkinsConnectionData() {
    }
}
