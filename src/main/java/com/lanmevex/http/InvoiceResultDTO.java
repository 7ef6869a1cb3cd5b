/*
 * Parses a server reply into lists of invoice items and invoice orders plus a page count. The
 * constructor lets ReqResultDTO.initProperties read the common fields first. Only when the result
 * is true and getData has text does it parse that data string as an object. The page count
 * defaults to 0 when absent, and only a positive count makes it read both arrays, turning each
 * element into an InvoiceItemDTO or InvoiceOrderDTO in reply order. Both lists start empty, so the
 * getters return empty lists rather than null when nothing was parsed.
 */
package com.lanmevex.http;

import android.util.Log;

import com.common.DataInfo;
import com.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceResultDTO extends ReqResultDTO{
	
	/*
	"data" : {
		"invoice_order" : [...],
		"inv_item" : [...],
		"pageCount":2
	}
	*/
	private List<DataInfo> invItemDTOs = new ArrayList<DataInfo>();
	private List<DataInfo> invOrderDTOs = new ArrayList<DataInfo>();
	private int pageCount;
	
	/**
	 * Throws JSONException if the reply or data string is not valid JSON. It also throws if
	 * pageCount is positive but "inv_item" or "invoice_order" is missing, because getJSONArray
	 * does not return null.
	 */
	public InvoiceResultDTO(String resultFromServer) throws JSONException{
		JSONObject jsonObject = new JSONObject(resultFromServer);
		initProperties(jsonObject);
		if(isResultTrue() && StringUtils.hasText(getData())){
			JSONObject payInfo = new JSONObject(getData());
			if(payInfo.has("pageCount")){
				this.pageCount = payInfo.getInt("pageCount");
			}
			else{
				this.pageCount = 0;
			}
			// The count only gates parsing and does not limit it. For example, pageCount 2 with 3
			// items and 1 order yields lists of size 3 and 1.
			if(pageCount > 0){
				JSONArray invItemArray = payInfo.getJSONArray("inv_item");
				JSONArray invOrderArray = payInfo.getJSONArray("invoice_order");
				Log.e("InvoiceTag", "invItemArray=" + invItemArray.length() + " invOrderArray=" + invOrderArray.length());
				for (int i = 0; i < invItemArray.length(); i++) { 
					DataInfo invItemDTO = new InvoiceItemDTO(invItemArray.getJSONObject(i));
					invItemDTOs.add(invItemDTO);
				}
				for (int i = 0; i < invOrderArray.length(); i++) { 
					DataInfo invOrderDTO = new InvoiceOrderDTO(invOrderArray.getJSONObject(i));
					invOrderDTOs.add(invOrderDTO);
				}
				Log.e("InvoiceTag", "invItemDTOs=" + invItemDTOs.size() + " invOrderDTOs=" + invOrderDTOs.size());

			}	
		}
		
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * Returns the field itself, so a caller that adds to or removes from it changes this result's
	 * contents.
	 */
	public List<DataInfo> getInvItemDTOs() {
		return invItemDTOs;
	}

	public void setInvItemDTOs(List<DataInfo> invItemDTOs) {
		this.invItemDTOs = invItemDTOs;
	}
	
	public List<DataInfo> getInvOrderDTOs() {
		return invOrderDTOs;
	}

	public void setInvOrderDTOs(List<DataInfo> invOrderDTOs) {
		this.invOrderDTOs = invOrderDTOs;
	}
	
	
}
