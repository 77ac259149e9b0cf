/*
 * Three states a topic move can report; this enum enforces no order between them.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicMoveStatuses {
	IN_PROGRESS,
	TERMINATED,
	FAILED,
}
