/*
 * Eleven bare constants; each carries only its name and a declaration-order ordinal, so inserting
 * or reordering constants shifts ordinals.
 */
package com.ralvetro.qacoverage.rest.user.role.dto;

public enum UserRoleControllerResponseMessages {
	INVALID_DATA, 
	USER_ROLE_NAME_USED, 
	USER_ROLE_ADDED,
	USER_ROLE_UPDATED, 
	USER_ROLE_DELETED, 
	USER_ROLE_NOT_FOUND,
	INVALID_USER_ROLE_PRIVILEGES, 
	INVALID_USER_ROLE_ACCOUNT, 
	USER_ROLE_USED,
	USER_ROLE_ACCOUNT_NOT_FOUND, 
	ACCOUNT_FEATURES_DOES_NOT_CONTAIN_ROLE_PRIVILEGES
}
