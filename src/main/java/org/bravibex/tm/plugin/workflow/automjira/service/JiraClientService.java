package org.bravibex.tm.plugin.workflow.automjira.service;

import privatra.com.atlassian.jira.rest.client.api.domain.CimFieldInfo;
import privatra.com.atlassian.jira.rest.client.api.domain.CimIssueType;
import privatra.org.codehaus.jettison.json.JSONException;

import java.util.List;
import java.util.Map;

import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;

/**
 * Reads Jira create-meta data for a project and turns its required custom fields into
 * CustomFieldInfo entries. The intended order is: merge the fields of all issue types, keep the
 * required ones, then convert each one with its allowed values. Conversion methods throw
 * JSONException from the value converter.
 */
public interface JiraClientService {

	/**
	 * This methods get fields in the Iterable of CimIssueType (all types)
	 * of the current project.
	 *
	 * @param listCimIssueType is the list of CimIssueType in the current project.
	 * @return the map key =  the id of the field; value = CimFieldInfo of the field.
	 */
	Map<String, CimFieldInfo> getIssueTypeWithAllFields(Iterable<CimIssueType> listCimIssueType);

	/**
	 * This method return a map of all the issueType with the mandatories cufs.
	 *
	 * @param issueTypeWithAllFields
	 * @return the list of the mandatory cuf for the issueType.
	 */
	Map<String, CimFieldInfo> getIssueTypeWithMandatoryCufs(Map<String, CimFieldInfo> issueTypeWithAllFields);

	/**
	 * This method: -get the list CimFieldInfo, the allows values (if exists) -create
	 * the new values and add it to a list -create the newCustomFieldInfo
	 *
	 * @param mapIssueTypeWithMandatoryCuf
	 * @return the list of the custom fields info.
	 */
	List<CustomFieldInfo> getListCufInfo(Map<String, CimFieldInfo> mapIssueTypeWithMandatoryCuf);

	/**
	 *
	 * @param valueType : the type of the value in a string (type ou custom).
	 * @param listOfAllowedValues : the list of allowed values.
	 * @return a new List of allowed values.
	 * @throws JSONException
	 */
	List<Object> getNewListAllowedValues(String valueType, Iterable<Object> listOfAllowedValues)
			throws JSONException;

	/**
	 *
	 * @param cimFieldInfo : the cim field info
	 * @return the new Custom Field info.
	 * @throws JSONException
	 */
	CustomFieldInfo createNewCustomFieldInfo(CimFieldInfo cimFieldInfo) throws JSONException;
}
