/*
 * Four formats a test case script can take, with no data attached.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicTestScripts {
	GHERKIN,
	PLAIN_TEXT,
	STEP_BY_STEP,
	ONE_RICH_STEP
}
