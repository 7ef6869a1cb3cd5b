/*
 * Adds paging to the user parameters. Callers advance the page with nextPage, then build either
 * signed form parameters or a JSON body that holds only pageNo.
 */
package com.lanmevex.http;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paged request: the page to fetch (advanced by nextPage() before each request, so 0 means
 * nothing fetched yet) and the page count the last reply gave.
 */
public class PageCommonDTO extends UserDTO {
	private static final String TAG = "PageCommonDTO";

	private int page;

	private int pageCount;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void nextPage() {
		page++;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * Signed form parameters of a paged list: "page" as text.
	 */
	public Map<String, String> toSignPageCommonPara() {
		// Adds page to the map that toSignLoginPara returns, so page 3 goes in as "3".
		Map<String, String> map = toSignLoginPara();
		map.put("page", String.valueOf(page));
		return map;
	}

	/**
	 * JSON body of a paged admin list: "pageNo".
	 */
	public JSONObject toPageCommonJsonSign() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Only pageNo goes in, and none of the user fields are added here.
			jsonObject.put("pageNo", page);
		} catch (JSONException e) {
			// The object is still returned after a failure, possibly empty.
			Log.e(TAG, "page json ex=" + e.getMessage());
		}
		return jsonObject;
	}
}
