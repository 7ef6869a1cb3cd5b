/*
 * Parses a generic server reply from JSON text, in which the isResultTrue flag and resultMsg are
 * required. An end flag, icon URL, data payload, type and code URL are optional.
 */
package com.lanmevex.http;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqResultDTO
{
    private boolean isResultTrue;
    private boolean isend;
    private String resultMsg;
    private String iconUrl;
    
    private String data;
    private int type;
    
    private String codeUrl;
    
    public ReqResultDTO()
    {
        super();
    }

    /**
     * The whole text is parsed before any field is set, so malformed text throws JSONException
     * before initProperties runs.
     */
    public ReqResultDTO(String resultFromServer) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(resultFromServer);
        initProperties(jsonObject);
    }

    /**
     * isResultTrue and resultMsg use get methods that throw JSONException when the key is missing.
     * The other keys are read only when present and otherwise keep false, null or 0. Because the
     * constructor calls this protected method, a subclass override runs before that subclass's own
     * field initialisers.
     */
    protected void initProperties(JSONObject jsonObject) throws JSONException
    {
        isResultTrue = jsonObject.getBoolean("isResultTrue");
        
        if (jsonObject.has("isend"))
            isend = jsonObject.getBoolean("isend");
        
        resultMsg = jsonObject.getString("resultMsg");
        
        if (jsonObject.has("iconUrl"))
            iconUrl = jsonObject.getString("iconUrl");
        
        // getString keeps data as text even when the value is a nested object or array, so a
        // caller must parse it again.
        if (jsonObject.has("data"))
            data = jsonObject.getString("data");
        
        if (jsonObject.has("type"))
            this.type = jsonObject.getInt("type");
        
        // The server key is code_url, with an underscore, unlike the field name.
        if (jsonObject.has("code_url"))
            codeUrl = jsonObject.getString("code_url");
    }
    
    public String toString()
    {
        return "isResultTrue="+isResultTrue+" isend="+isend+" resultMsg="+resultMsg;
    }

    public boolean isResultTrue()
    {
        return isResultTrue;
    }

    public void setResultTrue(boolean isResultTrue)
    {
        this.isResultTrue = isResultTrue;
    }

    public boolean isIsend()
    {
        return isend;
    }

    public void setIsend(boolean isend)
    {
        this.isend = isend;
    }

    public String getResultMsg()
    {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg)
    {
        this.resultMsg = resultMsg;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public String getData() 
    {
        return data;
    }

    public void setData(String data) 
    {
        this.data = data;
    }

    public int getType() 
    {
        return type;
    }

    public void setType(int type) 
    {
        this.type = type;
    }

    public String getCodeUrl() 
    {
        return codeUrl;
    }

    public void setCodeUrl(String codeUrl) 
    {
        this.codeUrl = codeUrl;
    }
}
