/*
 * Keeps the logged-in user: credentials set by the caller, session values from the login reply,
 * and the supported payment types. initUserInfo fills token, merchant name, role, logo URL and the
 * pay type list from the reply, so token-based builders such as toNewLoginPara and
 * toRefundCheckPara depend on it running first. Each to...Para method builds a fresh parameter
 * map. The older ones pass uid, passwords and token through DesUtil.encrypt, some with a timestamp
 * suffix, while the toSign... versions put plain values.
 */
package com.lanmevex.http;

import android.graphics.Bitmap;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.android.launcher2.LauncherApplication;
import com.common.LauncherHelper;
import com.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDTO
{
    private String uid;

    private String pwd;

    private String merchant;

    private String iconUrl;

    private String token;

    private int role;
    
    private String terminalNo;

    private String signKey;

    private String userCookieMsg;
    
    private List<PayTypeSupport> payTypeList;

    private Bitmap headerIcon;
    
    /**
     * uid and pwd start as empty strings rather than null, so the builders concatenate text even
     * before setUid and setPwd run.
     */
    public UserDTO()
    {
        super();
        uid = "";
        pwd = "";
    }
    
    /**
     * logo and role are optional; token, merchantname and payTypeList are required and throw
     * JSONException when absent. payTypeList is read as text and handed to fastjson, which builds
     * PayTypeSupport objects through their setters. A failure partway through leaves iconUrl and
     * role already set.
     */
    public void initUserInfo(String resultFromServer) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(resultFromServer);
        
        if (jsonObject.has("logo"))
            iconUrl = jsonObject.getString("logo");

        if (jsonObject.has("role"))
            this.role = jsonObject.getInt("role");
        
        token = jsonObject.getString("token");
        
        merchant = jsonObject.getString("merchantname");
        
        payTypeList = JSON.parseArray(jsonObject.getString("payTypeList"), PayTypeSupport.class);
    }
    
    @Override
    public String toString()
    {
        return "[merchant=" + merchant + " iconUrl=" + iconUrl + " token=" + token+"\npayTypeList="+payTypeList;
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getPwd()
    {
        return pwd;
    }

    public void setPwd(String pwd)
    {
        this.pwd = pwd;
    }

    /**
     * uid and pwd get the same "<reqtime>" suffix with one 14-digit yyyyMMddHHmmss timestamp from
     * the device clock in its default time zone, so both values in one map carry the same time.
     * Each call takes a fresh timestamp.
     */
    public Map<String, String> toLoginPara()
    {
        Map<String, String> map = new HashMap<String, String>();
        // 获取系统当前时间
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = format.format(new Date());

        map.put("uid", DesUtil.encrypt((uid + "<reqtime>" + now)));
        map.put("pwd", DesUtil.encrypt((pwd + "<reqtime>" + now)));

        return map;
    }

    /**
     * Works like toLoginPara, but the old password goes under oldpwd and newPass is encrypted
     * without the timestamp suffix.
     */
    public Map<String, String> toModifyPara(String newPass)
    {
        Map<String, String> map = new HashMap<String, String>();
        // 获取系统当前时间
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = format.format(new Date());

        map.put("uid", DesUtil.encrypt((uid + "<reqtime>" + now)));
        map.put("oldpwd", DesUtil.encrypt((pwd + "<reqtime>" + now)));
        map.put("newpwd", DesUtil.encrypt(newPass));

        return map;
    }
    
    protected final String SIGN_TYPE = "RSA";

    /**
     * Puts uid, the current password and the new password in plain form; no encryption or
     * timestamp is applied here.
     */
    public Map<String, String> toSignModifyPara(String newPass)
    {
        Map<String, String> map = new HashMap<String, String>();
        
        map.put("uid", uid);
        map.put("oldpwd", pwd);
        map.put("newpwd", newPass);

        return map;
    }
    
    /**
     * Returns a new empty map. toSignHeartbeatPara starts from it, so any key added here would
     * also reach the heartbeat parameters.
     */
    public Map<String, String> toSignLoginPara()
    {
        Map<String, String> map = new HashMap<String, String>();

        return map;
    }

    /**
     * uid fills both configCode and device_no. terminalNo comes only from setTerminalNo and is
     * null until then. geo is put with a null value, which HashMap accepts, so the key is present
     * without a value.
     */
    public Map<String, String> toSignHeartbeatPara()
    {
        Map<String, String> map = toSignLoginPara();

        map.put("configCode", uid);
        map.put("terminal_no", terminalNo);
        map.put("device_no", uid);
        
        map.put("device_mac", LauncherHelper.getMac());
        map.put("sn_code", LauncherHelper.getIMEI());
        map.put("version", LauncherHelper.getVersionName(LauncherApplication.getDefaultApplication().getPackageName()));
        map.put("channel", "4");
        map.put("system_version", Build.VERSION.RELEASE);
        map.put("device_type", Build.BRAND);
        map.put("platform_type", "Android");
        map.put("geo", null);

        return map;
    }
    

    /**
     * The token is encrypted on its own, without the timestamp given to uid. It is null until
     * initUserInfo or setToken runs.
     */
    public Map<String, String> toNewLoginPara()
    {
        Map<String, String> map = new HashMap<String, String>();
        // 获取系统当前时间
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = format.format(new Date());

        map.put("uid", DesUtil.encrypt((uid + "<reqtime>" + now)));
        map.put("token", DesUtil.encrypt(token));

        return map;
    }
    
    /**
     * uid and refundPass share one timestamp suffix; the token gets none.
     */
    public Map<String, String> toRefundCheckPara(String refundPass)
    {
        Map<String, String> map = new HashMap<String, String>();
        // 获取系统当前时间
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = format.format(new Date());
        
        map.put("uid", DesUtil.encrypt((uid + "<reqtime>" + now)));
        map.put("token", DesUtil.encrypt(token));
        map.put("refundpwd", DesUtil.encrypt((refundPass + "<reqtime>" + now)));
        
        return map;
    }
    
    public Map<String, String> toSignRefundCheckPara(String refundPass)
    {
        Map<String, String> map = new HashMap<String, String>();
        
        map.put("refundpwd", refundPass);
        
        return map;
    }

    /**
     * Joins the three values as uid=...|pwd=...|token=..., each encrypted without a timestamp.
     */
    public String toUserInfo()
    {
        return "uid=" + DesUtil.encrypt(uid) + "|pwd=" + DesUtil.encrypt(pwd) + "|token=" + DesUtil.encrypt(token);
    }

    public String getMerchant()
    {
        return merchant;
    }

    public void setMerchant(String merchant)
    {
        this.merchant = merchant;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public List<PayTypeSupport> getPayTypeList()
    {
        return payTypeList;
    }

    public void setPayTypeList(List<PayTypeSupport> payTypeList)
    {
        this.payTypeList = payTypeList;
    }

    public Bitmap getHeaderIcon()
    {
        return headerIcon;
    }

    public void setHeaderIcon(Bitmap headerIcon)
    {
        this.headerIcon = headerIcon;
    }

    /**
     * 支付方式是否被支持，并且支持二维码
     * @param paytype
     * @return
     */
    public boolean isSupportPayType(String paytype)
    {
        // Returns isSupportCode from the first entry whose paytype equals the argument, so a later
        // duplicate is never consulted. When no entry matches, or when StringUtils.hasChildren
        // rejects the list, the result is false.
        if (StringUtils.hasChildren(payTypeList))
        {
            for (PayTypeSupport payTypeSupport : payTypeList)
            {
                if (payTypeSupport.getPaytype().equals(paytype))
                 return payTypeSupport.getIsSupportCode();
            }
        }
        
        return false;
    }

    public int getRole()
    {
        return role;
    }
    
    /**
     * role defaults to 0 when the login reply had no role key, which makes this false.
     */
    public boolean showShoppingMall()
    {
        return role == 31 || role == 3;
    }

    public String getTerminalNo()
    {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo)
    {
        this.terminalNo = terminalNo;
    }

    public String getSignKey()
    {
        return signKey;
    }

    public void setSignKey(String signKey)
    {
        this.signKey = signKey;
    }

    public String getUserCookieMsg()
    {
        return userCookieMsg;
    }

    public void setUserCookieMsg(String userCookieMsg)
    {
        this.userCookieMsg = userCookieMsg;
    }
}
