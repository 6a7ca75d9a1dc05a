/*
 * Read-only holder of a title, developer and link taken from a Jackson JSON node.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;

public class AppLink {

	private String developer;
	private String link;
	private String title;

	/**
	 * Each key is optional; a missing one leaves its field null, and asText turns a JSON null into
	 * the text "null".
	 */
	public AppLink(JsonNode json) {
		if (json.has("title")) {
			title = json.get("title").asText();
		}

		if (json.has("developer")) {
			developer = json.get("developer").asText();
		}

		if (json.has("link")) {
			link = json.get("link").asText();
		}
	}

	public String getDeveloper() {
		return developer;
	}

	public String getLink() {
		return link;
	}

	public String getTitle() {
		return title;
	}
}
