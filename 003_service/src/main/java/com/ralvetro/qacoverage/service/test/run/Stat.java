/*
 * JAXB binding for one stat element, using field access so no setters are needed: the element text
 * goes into value and the pass attribute into pass.
 */
package com.ralvetro.qacoverage.service.test.run;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One stat element of output.xml statistics, e.g. {@code <stat pass="1" fail="0">TC-12</stat>}.
 * For a tag stat the text is the tag name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Stat {

    /**
     * Holds the element's text content, e.g. TC-12 in the example above.
     */
    @XmlValue
    private String value;

    /**
     * Number of passed tests; 0 when the attribute is missing.
     */
    @XmlAttribute(name = "pass")
    private int pass;

    public String getValue() {
        return value;
    }

    public int getPass() {
        return pass;
    }
}
