/*
 * Gives each export table column a fixed zero-based index from 0 to 7, matching its declaration
 * order; TOTAL_COLUMNS carries 8, the column count.
 */
package com.ralvetro.qacoverage.service.export;

public enum TestScriptExportTableColumns {
    STEP_BY_STEP_NB(0),
    STEP_BY_STEP_DESCRIPTION(1),
    STEP_BY_STEP_DATA(2),
    STEP_BY_STEP_RESULT(3),
    GHERKIN_TEXT(4),
    PLAIN_TEXT(5),
    ACTIONS_TEXT(6),
    ACTIONS_RESULT(7),
    TOTAL_COLUMNS(8);

    private int columnNumber;

    public int getColumnNumber() {
        return columnNumber;
    }

    TestScriptExportTableColumns(int columnNumber) {
        this.columnNumber = columnNumber;
    }
}
