/*
 * Eleven constants with no fields or methods; each value carries only its name and an ordinal
 * fixed by declaration order, so reordering changes ordinals.
 */
package com.ralvetro.qacoverage.rest.user.role.dto;

public enum UserProjectRoleControllerResponseMessages {
	INVALID_DATA, 
	USER_PROJECT_ROLE_NAME_USED, 
	USER_PROJECT_ROLE_ADDED,
	USER_PROJECT_ROLE_UPDATED, 
	USER_PROJECT_ROLE_DELETED, 
	USER_PROJECT_ROLE_NOT_FOUND,
	INVALID_USER_PROJECT_ROLE_PRIVILEGES, 
	INVALID_USER_PROJECT_ROLE_ACCOUNT, 
	USER_PROJECT_ROLE_USED,
	USER_PROJECT_ROLE_ACCOUNT_NOT_FOUND, 
	VIEW_TOPIC_SHOULD_BE_SELECTED_WITH_MANAGE_FOLDER
}
