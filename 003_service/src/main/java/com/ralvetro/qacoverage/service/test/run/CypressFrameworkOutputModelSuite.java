/*
 * Third level of the report tree: a suite's tests list, bound by Jackson with unknown properties
 * ignored.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CypressFrameworkOutputModelSuite {
    List<CypressFrameworkOutputModelTest> tests;

    public List<CypressFrameworkOutputModelTest> getTests() {
        return tests;
    }

    public void setTests(List<CypressFrameworkOutputModelTest> tests) {
        this.tests = tests;
    }

    /**
     * Needed by Jackson for deserialization. The tests field stays null when the suite has no
     * tests entry.
     */
    public CypressFrameworkOutputModelSuite() {
    }

    public CypressFrameworkOutputModelSuite(List<CypressFrameworkOutputModelTest> tests) {
        this.tests = tests;
    }
}
