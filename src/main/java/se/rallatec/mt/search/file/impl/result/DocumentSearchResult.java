/*
 * Carries one document hit and writes it as JSON. Each field that is not null becomes a key of the
 * same name, and a null field is left out.
 */
package se.rallatec.mt.search.file.impl.result;

import org.json.JSONObject;

import se.rallatec.mt.search.SearchResult;

public class DocumentSearchResult implements SearchResult {
	private final String path;
	private final String title;
	private final String langId;
	private final String langName;
	private final String icon;
	private final String highlight;

	public DocumentSearchResult(String path, String title, String langId, String langName, String icon, String highlight) {
		this.path = path;
		this.title = title;
		this.langId = langId;
		this.langName = langName;
		this.icon = icon;
		this.highlight = highlight;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject match = new JSONObject();
		if (path!=null)
			match.put("path", path);
		if (title!=null)
			match.put("title", title);
		if (langId!=null)
			match.put("langId", langId);
		if (langName!=null)
			match.put("langName", langName);
		if (icon!=null)
			match.put("icon", icon);
		if (highlight!=null)
			match.put("highlight", highlight);
		// The "type" key is always written, so with every field null the object is
		// {"type":"document"}. The value tells document hits apart from model and symbol hits.
		match.put("type", "document");
		return match;
	}
}
