/*
 * Categories of back-office notification mail: new prospect or new purchase.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum BackOfficeNotificationMailCategories {
   NEW_PROSPECT, NEW_PURCHASE
}
