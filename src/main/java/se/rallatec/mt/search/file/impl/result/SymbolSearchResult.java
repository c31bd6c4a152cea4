/*
 * Carries one symbol hit and writes it as JSON. Fields that are null are left out, and "type" is
 * always "symbol".
 */
package se.rallatec.mt.search.file.impl.result;

import org.json.JSONObject;

import se.rallatec.mt.search.SearchResult;

public class SymbolSearchResult implements SearchResult {
	private final String path;
	private final String title;
	private final String langId;
	private final String langName;
	private final String symbolType;
	private final String variant;
	private final String highlight;
	private final String icon;

	/**
	 * Here highlight comes before icon, the reverse of DocumentSearchResult's constructor.
	 * Swapping the two at a call site still compiles, since both are Strings.
	 */
	public SymbolSearchResult(String path, String title, String langId, String langName, String symbolType, String variant, String highlight, String icon) {
		this.path = path;
		this.title = title;
		this.langId = langId;
		this.langName = langName;
		this.symbolType = symbolType;
		this.variant = variant;
		this.highlight = highlight;
		this.icon = icon;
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
		if (symbolType!=null)
			match.put("symbolType", symbolType);
		// In CrawlTest a Gate symbol with variant And is reported with the icon gate-and.png.
		if (variant!=null)
			match.put("variant", variant);
		if (highlight!=null)
			match.put("highlight", highlight);
		if (icon!=null)
			match.put("icon", icon);
		match.put("type", "symbol");
		return match;
	}
}
