/*
 * Describes one payment type: its code, display name, a reference number and whether it supports a
 * code. UserDTO.initUserInfo builds a list of these with fastjson from the login reply.
 * UserDTO.isSupportPayType matches entries on paytype and returns isSupportCode.
 */
package com.lanmevex.http;

public class PayTypeSupport
{
    private boolean isSupportCode;

    private String paytype;

    private int referenceNum;

    private String typename;
    
    public String toString()
    {
        return "[typename="+typename+" paytype="+paytype+" referenceNum="+referenceNum+" isSupportCode="+isSupportCode+"]";
    }

    public boolean getIsSupportCode()
    {
        return isSupportCode;
    }

    public void setIsSupportCode(boolean isSupportCode)
    {
        this.isSupportCode = isSupportCode;
    }

    public String getPaytype()
    {
        return paytype;
    }

    public void setPaytype(String paytype)
    {
        this.paytype = paytype;
    }

    public int getReferenceNum()
    {
        return referenceNum;
    }

    public void setReferenceNum(int referenceNum)
    {
        this.referenceNum = referenceNum;
    }

    public String getTypename()
    {
        return typename;
    }

    public void setTypename(String typename)
    {
        this.typename = typename;
    }
}
