/*
 * Four ways a screen row can split its width: whole, halves, or thirds in either order.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum TopicScreenRowLayouts {
	FULL,
	TWO_HALFS,
	TWO_THIRDS_ONE_THIRD,
	ONE_THIRD_TWO_THIRDS
}
