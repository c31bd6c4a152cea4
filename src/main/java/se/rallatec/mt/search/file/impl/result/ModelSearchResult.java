/*
 * Carries one model hit and writes it as JSON. Only the fields that are not null are written, and
 * "type" is always "model".
 */
package se.rallatec.mt.search.file.impl.result;

import org.json.JSONObject;

import se.rallatec.mt.search.SearchResult;

public class ModelSearchResult implements SearchResult {
	private final String path;
	private final String title;
	private final String langId;
	private final String langName;
	private final String modelType;
	private final String highlight;

	public ModelSearchResult(String path, String title, String langId, String langName, String modelType, String highlight) {
		this.path = path;
		this.title = title;
		this.langId = langId;
		this.langName = langName;
		this.modelType = modelType;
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
		// The model's own type, such as Process for the model in CrawlTest. It is a separate key
		// from "type", which marks the kind of hit.
		if (modelType!=null)
			match.put("modelType", modelType);
		if (highlight!=null)
			match.put("highlight", highlight);
		match.put("type", "model");
		return match;
	}
}
