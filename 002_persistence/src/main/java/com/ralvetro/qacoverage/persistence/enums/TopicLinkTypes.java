/*
 * Names the three kinds of link a topic can carry, with no attached data.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicLinkTypes {
	QACOVERAGE_LINK,
	JIRA_LINK,
	AZURE_DEVOPS
}
