/*
 * JAXB binding that collects every testcase child of a testsuite element into testcases in
 * document order.
 */
package com.ralvetro.qacoverage.service.test.run;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One testsuite element of a Katalon report.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestSuite {

    /**
     * Empty, never null, when the suite holds no testcase element.
     */
    @XmlElement(name = "testcase")
    private List<TestCase> testcases = new ArrayList<>();

    /**
     * Returns the live list itself, not a copy.
     */
    public List<TestCase> getTestcases() {
        return testcases;
    }
}
