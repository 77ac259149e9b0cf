/*
 * Declares an empty type with no fields or methods.
 */
package com.ralvetro.qacoverage.rest.user.dto;

public class ForgetAccountData {
}
