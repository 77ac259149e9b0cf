/*
 * Ties each account privilege to a package feature name. Several privileges share one name:
 * VIEW_USERS and MANAGE_USERS both give "USER", and MANAGE_LICENSE shares "ACCOUNT_SETTINGS" with
 * MANAGE_ACCOUNT_SETTINGS.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum UserAccountPrivileges {
	VIEW_USERS("USER"),
	MANAGE_USERS("USER"),

	VIEW_PROJECT("PROJECT"),
	MANAGE_PROJECT("PROJECT"),

	MANAGE_QACOVERAGE_SETTINGS("QACOVERAGE_SETTINGS"),
	MANAGE_ACCOUNT_SETTINGS("ACCOUNT_SETTINGS"),

	VIEW_DASHBOARD("DASHBOARD"),
	MANAGE_DASHBOARD("DASHBOARD"),

	MANAGE_INTEGRATION("INTEGRATION"),

	MANAGE_ROLES("ROLE"),
	VIEW_ROLES("ROLE"),


	MANAGE_LICENSE("ACCOUNT_SETTINGS"),
	;

	private String accountPackageFeature;

	UserAccountPrivileges(String accountPackageFeature) {
		this.accountPackageFeature = accountPackageFeature;
	}

	public String getAccountPackageFeature() {
		return accountPackageFeature;
	}
}
