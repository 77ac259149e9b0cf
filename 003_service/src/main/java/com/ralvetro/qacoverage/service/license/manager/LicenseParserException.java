/*
 * Checked exception whose message is a license error code such as "100".
 */
package com.ralvetro.qacoverage.service.license.manager;

public class LicenseParserException extends Exception {

	public LicenseParserException(String errorMessage) {
		super(errorMessage);
	}
}
