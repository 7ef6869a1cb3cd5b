/*
 * An inbox message built from a JSON object. Missing required keys throw JSONException, and
 * missing optional keys leave their defaults.
 */
package com.lanmevex.http;

import com.common.DataInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An inbox message: id, title, time, content, type ("1".."4", picks the icon) and isnew (unread).
 */
public class MessageDetailDTO extends DataInfo {
	private String id;
	private String title;
	private String time;
	private String content;
	private String type;
	/**
	 * False when the key is absent, so a message without isnew reads as already read.
	 */
	private boolean isnew;

	/**
	 * id, title, time and content are required; type and isnew are optional.
	 */
	public MessageDetailDTO(JSONObject jsonObject) throws JSONException {
		id = jsonObject.getString("id");
		title = jsonObject.getString("title");
		time = jsonObject.getString("time");
		content = jsonObject.getString("content");
		if (jsonObject.has("type"))
			type = jsonObject.getString("type");
		// getBoolean accepts true and false, or the strings "true" and "false" in any case. Any
		// other value throws JSONException.
		if (jsonObject.has("isnew"))
			isnew = jsonObject.getBoolean("isnew");
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public String getType() {
		return type;
	}

	public boolean getIsnew() {
		return isnew;
	}

	/**
	 * Changes only this object; nothing here stores the new value anywhere else.
	 */
	public void setIsnew(boolean isnew) {
		this.isnew = isnew;
	}
}
