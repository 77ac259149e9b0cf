/*
 * Leaf of the report tree, holding one test's title, its state text and four outcome flags.
 * Jackson fills these through the setters and skips unknown keys.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CypressFrameworkOutputModelTest {
    String title;
    /**
     * Kept as free text. Nothing here checks it against the boolean flags below.
     */
    String state;
    /**
     * The four flags are independent primitives, so a flag missing from the JSON reads as false.
     * No code here stops more than one flag from being true at once.
     */
    boolean pass;
    boolean fail;
    boolean pending;
    boolean skipped;


    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public boolean isFail() {
        return fail;
    }

    public void setFail(boolean fail) {
        this.fail = fail;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public CypressFrameworkOutputModelTest(String title, String state, boolean pass, boolean fail, boolean pending, boolean skipped) {
        this.title = title;
        this.state = state;
        this.pass = pass;
        this.fail = fail;
        this.pending = pending;
        this.skipped = skipped;
    }

    /**
     * Used by Jackson. All flags start false and title and state start null until the setters run.
     */
    public CypressFrameworkOutputModelTest() {
    }

}
