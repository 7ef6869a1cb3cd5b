/*
 * Builds request maps for a paged payment-history query. toPayHistoryPara extends the parent's
 * login map with the encrypted page number and findtype. toPayHistoryParaSign extends the
 * page-common map with the current user's uid. It then adds a "sign" value that SignUtils computes
 * over that map with the user's sign key.
 */
package com.lanmevex.http;

import com.android.launcher2.LauncherApplication;
import com.common.SignUtils;

import java.util.Map;

/**
 * 获取历史支付记录
 */
public class OrderHistoryDTO extends PageCommonDTO {
	private String findtype;//支付类型（使用什么支付方式）
  
	public String getFindtype() {
		return findtype;
	}

	public void setFindtype(String findtype) {
		this.findtype = findtype;
	}


	public Map<String, String> toPayHistoryPara() {
		Map<String, String> map = toSignLoginPara();
		map.put("page", DesUtil.encrypt("" + getPage()));
		map.put("findtype", DesUtil.encrypt(this.findtype));
		return map;
	}
	
	public Map<String, String> toPayHistoryParaSign() {
		
		UserDTO userDTO  = LauncherApplication.getDefaultApplication().getUserInfo();
		
		Map<String, String> map = toSignPageCommonPara();
		map.put("uid", userDTO.getUid());
		// The sign is computed before it is put, so it covers the page-common keys and uid but not
		// the sign key itself or findtype.
		map.put("sign",SignUtils.sign(userDTO.getSignKey(),map));
		return map;
	}
}
