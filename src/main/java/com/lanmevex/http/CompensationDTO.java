/*
 * Wraps DataInfo with a tag string and adds no fields.
 */
package com.lanmevex.http;

import com.common.DataInfo;

public class CompensationDTO extends DataInfo {

	public CompensationDTO(String tag) {
		super(tag);
	}
}
