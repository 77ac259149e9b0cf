/*
 * Top of a Jackson-bound tree for a test framework's JSON report: results hold suites, and suites
 * hold tests. Unknown properties are skipped at each level.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CypressFrameworkOutputModel {
    List<CypressFrameworkOutputModelResult> results;

    public List<CypressFrameworkOutputModelResult> getResults() {
        return results;
    }

    public void setResults(List<CypressFrameworkOutputModelResult> results) {
        this.results = results;
    }

    public CypressFrameworkOutputModel(List<CypressFrameworkOutputModelResult> results) {
        this.results = results;
    }

    /**
     * Jackson needs this no-argument constructor to create the object before it fills results
     * through the setter.
     */
    public CypressFrameworkOutputModel() {
    }
}
