package org.bravibex.tm.plugin.workflow.automjira.helpers;

import privatra.org.codehaus.jettison.json.JSONArray;
import privatra.org.codehaus.jettison.json.JSONException;
import privatra.org.codehaus.jettison.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.stereotype.Component;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;

/**
 * Converts field values between the plugin configuration and Jira.
 * <p>
 * A configured value ({@link CustomFieldInfo#getValueCuf()}) is plain text, one form per kind:
 * <ul>
 * <li>a single option, project, parent, version: its id, key or name, e.g. {@code 10100};</li>
 * <li>several options or versions, labels, fix versions: a comma-separated list, e.g. {@code 10100,10101};</li>
 * <li>a cascading select: {@code parentId,childId};</li>
 * <li>a date: ISO {@code yyyy-MM-dd}; a datetime: ISO, e.g. {@code 2026-12-17T10:15:30.000+01:00}.</li>
 * </ul>
 * Allowed values of Jira fields come the other way, as JSON objects, turned into FieldValues by
 * {@link #createFieldValue(String, Object)}.
 */
@Component
public class ConvertValue {

	private static final String ID = "id";
	private static final String KEY = "key";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String CHILD = "child";
	private static final String CHILDREN = "children";

	public Map<String, Object> convertValueToIdAttribute(String value) {
		return attribute(ID, value);
	}

	public Map<String, Object> convertValueToKeyAttribute(String value) {
		return attribute(KEY, value);
	}

	public Map<String, Object> convertValueToNameAttribute(String value) {
		return attribute(NAME, value);
	}

	public List<Map<String, Object>> convertValueToIdList(String value) {
		return attributeList(ID, value);
	}

	public List<Map<String, Object>> convertValueToNameList(String value) {
		return attributeList(NAME, value);
	}

	public List<String> extractStringListFromFieldValue(String value) {
		List<String> list = new ArrayList<>();
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	/**
	 * "parentId,childId" gives the parent id with its child: {"id": parent, "child": {"id": child}}.
	 */
	public Map<String, Object> convertValueToAttributeHierarchy(String value) {
		List<String> ids = extractStringListFromFieldValue(value);
		Map<String, Object> parent = attribute(ID, ids.get(0));
		if (ids.size() > 1) {
			parent.put(CHILD, attribute(ID, ids.get(1)));
		}
		return parent;
	}

	/**
	 * Jira's date form yyyy-MM-dd.
	 */
	public String convertDateToISOFormat(String value) {
		return LocalDate.parse(value.trim().substring(0, 10)).toString();
	}

	public DateTime convertDatetimeToISOFormat(String value) {
		return DateTime.parse(value.trim());
	}

	/**
	 * One allowed value of a create-meta field, by the type of its values (see JiraClient's
	 * constants). Any other type is read as a plain object with an id and a name or value.
	 */
	public FieldValue createFieldValue(String type, Object value) throws JSONException {
		JSONObject json = (JSONObject) value;
		String id = json.optString(ID, null);
		FieldValue fieldValue;
		switch (type) {
			case JiraClient.OPTION:
				fieldValue = new FieldValue(id, type, json.optString(VALUE, null));
				break;
			case JiraClient.OPTION_WITH_CHILD:
				fieldValue = new FieldValue(id, type, json.optString(VALUE, null));
				JSONArray children = json.optJSONArray(CHILDREN);
				if (children != null) {
					FieldValue[] composite = new FieldValue[children.length()];
					for (int i = 0; i < children.length(); i++) {
						composite[i] = createFieldValue(JiraClient.OPTION, children.getJSONObject(i));
					}
					fieldValue.setComposite(composite);
				}
				break;
			case JiraClient.BASIC_PROJECT:
				fieldValue = new FieldValue(id, type, json.optString(KEY, null));
				break;
			case JiraClient.VERSION:
			case JiraClient.COMPONENT:
			case JiraClient.PRIORITY:
				fieldValue = new FieldValue(id, type, json.optString(NAME, null));
				break;
			default:
				fieldValue = new FieldValue(id, JiraClient.JSONOBJECT, json.optString(NAME, json.optString(VALUE, null)));
				break;
		}
		fieldValue.setName(json.optString(NAME, fieldValue.getScalar()));
		return fieldValue;
	}

	private static Map<String, Object> attribute(String attribute, String value) {
		Map<String, Object> map = new HashMap<>();
		map.put(attribute, value.trim());
		return map;
	}

	private List<Map<String, Object>> attributeList(String attribute, String value) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String item : extractStringListFromFieldValue(value)) {
			list.add(attribute(attribute, item));
		}
		return list;
	}
}
