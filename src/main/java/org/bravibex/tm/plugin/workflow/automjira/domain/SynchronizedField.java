/*
 * Jackson bean with six string properties, which SynchronizationServiceImpl.getValueSentForSync
 * fills from a test case. A missing script path, automated test or priority is written as an empty
 * string rather than null, so the same test case gives the same text on every snapshot.
 */
package org.bravibex.tm.plugin.workflow.automjira.domain;

/**
 * The test case values last sent to Jira, kept as JSON on the request's link. The modification
 * checks of a synchronisation compare the test case against them.
 */
public class SynchronizedField {

	/**
	 * Jackson names each JSON property after its getter. Renaming a getter or setter changes the
	 * key in the stored text, and snapshots already kept would no longer map onto it.
	 */
	private String referenceTestCase;
	private String nameTestCase;
	private String urlTestCase;
	private String pathSharingServerTestCase;
	private String scriptTaTestCase;
	private String prioriteTestCase;

	public String getReferenceTestCase() {
		return referenceTestCase;
	}

	public void setReferenceTestCase(String referenceTestCase) {
		this.referenceTestCase = referenceTestCase;
	}

	public String getNameTestCase() {
		return nameTestCase;
	}

	public void setNameTestCase(String nameTestCase) {
		this.nameTestCase = nameTestCase;
	}

	public String getUrlTestCase() {
		return urlTestCase;
	}

	public void setUrlTestCase(String urlTestCase) {
		this.urlTestCase = urlTestCase;
	}

	public String getPathSharingServerTestCase() {
		return pathSharingServerTestCase;
	}

	public void setPathSharingServerTestCase(String pathSharingServerTestCase) {
		this.pathSharingServerTestCase = pathSharingServerTestCase;
	}

	public String getScriptTaTestCase() {
		return scriptTaTestCase;
	}

	public void setScriptTaTestCase(String scriptTaTestCase) {
		this.scriptTaTestCase = scriptTaTestCase;
	}

	public String getPrioriteTestCase() {
		return prioriteTestCase;
	}

	public void setPrioriteTestCase(String prioriteTestCase) {
		this.prioriteTestCase = prioriteTestCase;
	}
}
