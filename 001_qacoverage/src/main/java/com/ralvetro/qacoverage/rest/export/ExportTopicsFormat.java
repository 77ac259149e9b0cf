/*
 * Output formats a topic export can ask for, including two document layouts.
 */
package com.ralvetro.qacoverage.rest.export;

public enum ExportTopicsFormat {
	XLS,
	DOC_DETAILED_VIEW,
	DOC_LIST_VIEW,
	PDF,
	CSV;
}
