/*
 * Plain bean passed between the configuration page and PluginDao. PluginDao stores a list of these
 * as one JSON string with Jackson and reads that string back through the no-argument constructor
 * and the setters.
 */
package org.bravibex.tm.plugin.workflow.automjira.domain;

import java.util.List;

import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;

/**
 * A Jira field to fill when a ticket is created: its id, name, input type, the configured value and
 * the values Jira allows.
 */
public class CustomFieldInfo {

	private String idCuf;
	private String nameCuf;
	private String typeCuf;
	private String valueCuf;
	private List<FieldValue> allowedValues;

	/**
	 * Jackson uses this constructor when PluginDao reads the stored list back, so it must stay.
	 * Every field is null until its setter runs.
	 */
	public CustomFieldInfo() {
	}

	/**
	 * Leaves allowedValues null; it is filled separately through its setter.
	 */
	public CustomFieldInfo(String idCuf, String nameCuf, String typeCuf, String valueCuf) {
		this.idCuf = idCuf;
		this.nameCuf = nameCuf;
		this.typeCuf = typeCuf;
		this.valueCuf = valueCuf;
	}

	public String getIdCuf() {
		return idCuf;
	}

	public void setIdCuf(String idCuf) {
		this.idCuf = idCuf;
	}

	public String getNameCuf() {
		return nameCuf;
	}

	public void setNameCuf(String nameCuf) {
		this.nameCuf = nameCuf;
	}

	public String getTypeCuf() {
		return typeCuf;
	}

	public void setTypeCuf(String typeCuf) {
		this.typeCuf = typeCuf;
	}

	public String getValueCuf() {
		return valueCuf;
	}

	public void setValueCuf(String valueCuf) {
		this.valueCuf = valueCuf;
	}

	public List<FieldValue> getAllowedValues() {
		return allowedValues;
	}

	public void setAllowedValues(List<FieldValue> allowedValues) {
		this.allowedValues = allowedValues;
	}
}
