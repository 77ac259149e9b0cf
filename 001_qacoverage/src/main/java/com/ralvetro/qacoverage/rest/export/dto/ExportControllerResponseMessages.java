/*
 * Named error outcomes for export requests: invalid input, failed export, missing topic type.
 */
package com.ralvetro.qacoverage.rest.export.dto;

public enum ExportControllerResponseMessages {
	INVALID_DATA,
	EXPORTING_ERROR,
	COMMON_TOPIC_TYPE_REQUIRED
}
