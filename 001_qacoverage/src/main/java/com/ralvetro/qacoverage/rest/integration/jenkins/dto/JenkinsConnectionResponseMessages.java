/*
 * Lists outcome codes for Jenkins connection operations. Declaration order fixes ordinal() and
 * values(), so inserting a constant shifts later ordinals.
 */
package com.ralvetro.qacoverage.rest.integration.jenkins.dto;

public enum JenkinsConnectionResponseMessages {


    USED_NAME,
    JENKINS_CONNECTION_CREATED,
    INVALID_ACCOUNT,
    ACCOUNT_NOT_FOUND,
    INVALID_DATA,
    JENKINS_CONNECTION_UPDATED,
    JOB_TYPE_CONNOT_BE_CHANGED,
    JENKINS_CONNECTION_DELETED,
    JENKINS_CONNECTION_NOT_FOUND,
    JENKINS_CONNECTION_SUCCESS,
    JENKINS_CONNECTION_FAILURE,
    JENKINS_CONNECTION_USED

}
