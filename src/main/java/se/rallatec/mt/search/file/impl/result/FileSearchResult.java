/*
 * Holds one file search hit's five string fields, fixed at construction, and renders them as a
 * JSON object through the SearchResult interface, where only non-null fields become keys.
 */
package se.rallatec.mt.search.file.impl.result;

import org.json.JSONObject;

import se.rallatec.mt.search.SearchResult;

public class FileSearchResult implements SearchResult {
	private final String path;
	private final String title;
	private final String name;
	private final String creator;
	private final String highlight;
	
	public FileSearchResult(String path, String title, String name, String creator, String highlight) {
		this.path = path;
		this.title = title;
		this.name = name;
		this.creator = creator;
		this.highlight = highlight;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject match = new JSONObject();
		if (path!=null)
			match.put("path", path);
		if (title!=null)
			match.put("title", title);
		if (name!=null)
			match.put("name", name);
		if (creator!=null)
			match.put("creator", creator);
		if (highlight!=null)
			match.put("highlight", highlight);
		// The type key is always set, so a result built with every field null still yields
		// {"type":"file"}.
		match.put("type", "file");
		return match;
	}
}
