/*
 * Parses a server reply into a list of message details and a page count. After initProperties
 * reads the common fields, a true result has its resultMsg string parsed as an object. That
 * object's "list" array becomes MessageDetailDTO entries, and its "pagecount" becomes the page
 * count. When the result is not true the list stays null and the page count stays 0.
 */
package com.lanmevex.http;

import com.common.DataInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageResultDTO extends ReqResultDTO{
	
	private List<DataInfo> msgDetailDTOs;
	
	private int pageCount;
	
	public MessageResultDTO(String resultFromServer) throws JSONException{
		JSONObject jsonObject = new JSONObject(resultFromServer);
		initProperties(jsonObject);
		// resultMsg must itself be a JSON object string here; a missing "list" or "pagecount" key
		// throws JSONException.
		if(isResultTrue()){
			JSONObject payInfo = new JSONObject(jsonObject.getString("resultMsg"));
			JSONArray jsonArray = payInfo.getJSONArray("list");
			if(jsonArray != null){
				msgDetailDTOs = new ArrayList<DataInfo>();
				// The key is lowercase "pagecount", unlike "pageCount" in InvoiceResultDTO.
				this.pageCount = payInfo.getInt("pagecount");
				for (int i = 0; i < jsonArray.length(); i++) {  
					DataInfo messageDetailDTO = new MessageDetailDTO(jsonArray.getJSONObject(i));
					msgDetailDTOs.add(messageDetailDTO);
				}  
			}	
		}
		
	}

	public List<DataInfo> getMsgDetailDTOs() {
		return msgDetailDTOs;
	}

	public void setMsgDetailDTOs(List<DataInfo> messageDetailDTOs) {
		this.msgDetailDTOs = messageDetailDTOs;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	
}
