/*
 * Bundles the three series lists of a chart so they can be handed to GadgetData in one piece,
 * where the references are taken over as they are.
 */
package com.ralvetro.qacoverage.rest.gadget.dto;

import java.util.List;

/**
 * Chart series of a multiple-result gadget: colours, labels and values pair up by position.
 */
public class GadgetTopicFieldData {
	List<String> colors;
	List<String> labels;
	List<Integer> values;

	/**
	 * Stores the three list references as given, without copying them or checking that their
	 * lengths match.
	 */
	public GadgetTopicFieldData(List<String> colors, List<String> labels, List<Integer> values) {
		this.colors = colors;
		this.labels = labels;
		this.values = values;
	}

	/**
	 * Leaves the three lists null until the setters are called.
	 */
	public GadgetTopicFieldData() {

	}

	public List<String> getColors() {
		return colors;
	}

	public void setColors(List<String> colors) {
		this.colors = colors;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<Integer> getValues() {
		return values;
	}

	public void setValues(List<Integer> values) {
		this.values = values;
	}
}
