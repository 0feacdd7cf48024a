package org.bravibex.tm.plugin.workflow.automjira.domain;

/**
 * A bug tracker as offered on the configuration page.
 */
public class RestThirdPartyServer {

	private final Long id;
	private final String name;
	private final String url;

	public RestThirdPartyServer(Long id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
