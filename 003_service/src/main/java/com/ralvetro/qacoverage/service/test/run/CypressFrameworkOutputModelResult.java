/*
 * Second level of the report tree: each result carries the list of suites read from the JSON, and
 * unknown keys are ignored.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CypressFrameworkOutputModelResult {
    List<CypressFrameworkOutputModelSuite> suites;

    public List<CypressFrameworkOutputModelSuite> getSuites() {
        return suites;
    }

    public void setSuites(List<CypressFrameworkOutputModelSuite> suites) {
        this.suites = suites;
    }

    public CypressFrameworkOutputModelResult(List<CypressFrameworkOutputModelSuite> suites) {
        this.suites = suites;
    }

    /**
     * Lets Jackson build an empty instance and then call setSuites. The list stays null when the
     * JSON has no suites key.
     */
    public CypressFrameworkOutputModelResult() {
    }
}
