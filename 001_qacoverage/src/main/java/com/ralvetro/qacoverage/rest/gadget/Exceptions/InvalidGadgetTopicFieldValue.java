/*
 * A checked exception type that adds no message, fields or constructors.
 */
package com.ralvetro.qacoverage.rest.gadget.Exceptions;

public class InvalidGadgetTopicFieldValue extends Exception {
	private static final long serialVersionUID = 1L;
}
