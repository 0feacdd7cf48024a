/*
 * Turns the create-metadata of a remote Jira project into CustomFieldInfo descriptions of the
 * required fields a form must ask for. The methods fit a chain by their types.
 * getIssueTypeWithAllFields merges the fields of every issue type into one map keyed by field id.
 * getIssueTypeWithMandatoryCufs keeps only required fields outside six system ids. getListCufInfo
 * then builds one CustomFieldInfo per field through createNewCustomFieldInfo, where getInputType
 * picks an input type from the field schema and the injected ConvertValue converts each allowed
 * value.
 */
package org.bravibex.tm.plugin.workflow.automjira.service;

import privatra.com.atlassian.jira.rest.client.api.domain.CimFieldInfo;
import privatra.com.atlassian.jira.rest.client.api.domain.CimIssueType;
import privatra.com.atlassian.jira.rest.client.api.domain.FieldSchema;
import privatra.org.codehaus.jettison.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.springframework.stereotype.Service;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.exception.AutomJiraException;
import org.bravibex.tm.plugin.workflow.automjira.helpers.ConvertValue;

@Service
public class JiraClientServiceImpl implements JiraClientService {

	/**
	 * Shared by getNewListAllowedValues and createNewCustomFieldInfo to turn each raw allowed
	 * value into a field value, given the value type taken from the schema.
	 */
	@Inject
	private ConvertValue convertValue;

	/**
	 * Field ids excluded by filtreField, compared ignoring case, so these system fields never
	 * become form entries even when Jira marks them required.
	 */
	private static final String SUMMARY = "summary";
	private static final String DESCRIPTION = "description";
	private static final String ISSUE_TYPE = "issuetype";
	private static final String PROJECT = "project";
	private static final String REPORTER = "reporter";
	private static final String ISSUE_LINKS = "issuelinks";

	@Override
	public Map<String, CimFieldInfo> getIssueTypeWithAllFields(Iterable<CimIssueType> listCimIssueType) {
		// A field id found in several issue types (summary, project...) keeps its first occurrence.
		final List<Map<String, CimFieldInfo>> listMap =
				// Here listCimIssueType is the list of issueType of the project : stories, tasks...
				// For each issue type, we collect its fields.
				StreamSupport.stream(listCimIssueType.spliterator(), false).map(CimIssueType::getFields).collect(Collectors.toList());

		// All the fields in one Map
		return listMap.stream().flatMap(map -> map.entrySet().stream())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, repeated) -> first));
	}

	@Override
	public Map<String, CimFieldInfo> getIssueTypeWithMandatoryCufs(Map<String, CimFieldInfo> issueTypeWithAllFields) {

		// An entry is kept only when its id passes filtreField and its CimFieldInfo reports
		// required; for example, a required summary and a required customfield_1 leave only
		// customfield_1. No merge function is needed because the keys come from a map and are
		// already unique.
		return issueTypeWithAllFields.entrySet().stream()
				.filter(x -> (filtreField(x.getKey()) && x.getValue().isRequired()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	@Override
	public List<CustomFieldInfo> getListCufInfo(Map<String, CimFieldInfo> mapIssueTypeWithMandatoryCuf) {

		List<CustomFieldInfo> listInfoCuf = new ArrayList<>();
		// Results follow the input map's iteration order. The lambda cannot throw a checked
		// exception, so a JSONException is rethrown as the unchecked AutomJiraException; the first
		// failure stops the loop and no partial list is returned.
		mapIssueTypeWithMandatoryCuf.forEach((idField, cimField) -> {
			CustomFieldInfo cufInfo;
			try {
				cufInfo = createNewCustomFieldInfo(cimField);
			} catch (JSONException e) {
				throw new AutomJiraException("[AUTOM-JIRA-SYNC] - Error Allowed values", e);
			}
			listInfoCuf.add(cufInfo);
		});

		return listInfoCuf;
	}

	@Override
	public List<Object> getNewListAllowedValues(String valueType, Iterable<Object> listOfAllowedValues)
			throws JSONException {
		// Values are converted in iteration order, so each result index matches its input. An
		// empty iterable gives an empty list, and a JSONException from the converter ends the loop
		// and propagates.
		List<Object> newList = new ArrayList<>();
		for (Object value : listOfAllowedValues) {
			final Object fieldValue = convertValue.createFieldValue(valueType, value);

			newList.add(fieldValue);
		}

		return newList;
	}

	@Override
	public CustomFieldInfo createNewCustomFieldInfo(CimFieldInfo cimFieldInfo) throws JSONException {

		List<FieldValue> allowedValueList = new ArrayList<>();
		final FieldSchema schema = cimFieldInfo.getSchema();
		// The fourth constructor argument is always an empty string here. The input type is null
		// when getInputType does not know the schema type.
		final CustomFieldInfo cufInfo = new CustomFieldInfo(cimFieldInfo.getId(), cimFieldInfo.getName(),
				getInputType(schema), "");
		// we get all values if it exists.
		if (cimFieldInfo.getAllowedValues() != null) {
			// For array schemas the element type in items is used instead of the container type,
			// so each value is converted by what one entry holds.
			final String valueType = schema.getItems() != null ? schema.getItems() : schema.getType();
			for (Object value : cimFieldInfo.getAllowedValues()) {
				final FieldValue fieldValue = convertValue.createFieldValue(valueType, value);
				allowedValueList.add(fieldValue);
			}
			// When the field has no allowed values this setter is never called, and the info keeps
			// whatever default CustomFieldInfo gives it.
			cufInfo.setAllowedValues(allowedValueList);
		}
		return cufInfo;
	}


	/**
	 * Returns true only when the id is none of the six excluded system ids, ignoring case, so
	 * Summary is excluded just as summary is.
	 */
	private boolean filtreField(String str) {
		return !SUMMARY.equalsIgnoreCase(str) &&
				!DESCRIPTION.equalsIgnoreCase(str) &&
				!ISSUE_LINKS.equalsIgnoreCase(str) &&
				!ISSUE_TYPE.equalsIgnoreCase(str) &&
				!PROJECT.equalsIgnoreCase(str) &&
				!REPORTER.equalsIgnoreCase(str);
	}

	/*
	 * Tip / cheat to choose the InputType for JIRA client. The cimType is not well implemented in
	 * jira client,we add custom and split to get the type of the CuF.
	 * we manage the 2 labels cases : gh-epic-label / labels type.
	 */
	@SuppressWarnings("squid:S1142")
	private String getInputType(FieldSchema schema) {
		String inputType = null;
		String typeJira;
		String custom = schema.getCustom();

		if (custom != null) {
			// custom must contain a colon, and the text between the first and second colon is
			// taken; for example, a:select:b gives select.
			typeJira = custom.split(":")[1];
		} else {
			typeJira = schema.getType();
		}

		// A system value of labels or parent overrides the type taken from custom or type, so
		// those fields map to the labels and text input types.
		if ("labels".equalsIgnoreCase(schema.getSystem())) {
			typeJira = "labels";
		}
		if ("parent".equalsIgnoreCase(schema.getSystem())) {
			typeJira =  "parent";
		}
		if (typeJira != null) {
			// Matching here is case-sensitive, unlike the system checks above. An unlisted type,
			// or a null one, leaves inputType null, and that null is returned as is.
			switch (typeJira) {
				// INPUT TEXT
				case "textfield" :
				case "string" :
				case "user" :
				case "gh-epic-label":
				case "parent":
					inputType  = "text";
					break;

				// LABELS
				case "labels":
					inputType = "labels";
					break;

				// SELECTLIST
				case "select" :
				case "issuelink" :
				case "priority":
					inputType = "select";
					break;

				//NUMBER
				case "float" :
					inputType = "number";
					break;

				//URL
				case "url" :
					inputType = "url";
					break;

				//DATE TIME
				case "datetime" :
					inputType = "datetime";
					break;

				// DATE
				case "date":
				case "datepicker":
					inputType = "date";
					break;

				//TEXTAREA
				case "textarea" :
					inputType = "textarea";
					break;

				//CHECKBOX
				case "multicheckboxes":
					inputType = "checkbox";
					break;

				//RADIOBUTTON
				case "radiobuttons":
					inputType = "option";
					break;

				//MULTISELECT
				case "multiselect":
				case "array":
					inputType = "multiselect";
					break;

				// CascadingSelect
				case "cascadingselect":
					inputType = "cascadingselect";
					break;

				//VERSION
				case "version":
					inputType = "version";
					break;

				// Project
				case "project":
					inputType = "project";
					break;

				//MULTIVERSION
				case "multiversion":
					// As the last case, it needs no break.
					inputType = "multiversion";
			}
		}
		return inputType;
	}
}
