/*
 * JAXB binding for the root of a JUnit-style XML report. The unmarshaller fills testsuite with one
 * TestSuite per testsuite child, and each of those holds TestCase entries whose getStatus gives
 * the outcome.
 */
package com.ralvetro.qacoverage.service.test.run;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a Katalon JUnit-style report ({@code <testsuites>}). Other elements and attributes are
 * skipped by the unmarshaller.
 */
@XmlRootElement(name = "testsuites")
@XmlAccessorType(XmlAccessType.FIELD)
public class KatalonFrameworkOutputModel {

    /**
     * Empty, never null, when the report holds no testsuite element.
     */
    @XmlElement(name = "testsuite")
    private List<TestSuite> testsuite = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so a caller's changes show in this model.
     */
    public List<TestSuite> getTestsuite() {
        return testsuite;
    }
}
