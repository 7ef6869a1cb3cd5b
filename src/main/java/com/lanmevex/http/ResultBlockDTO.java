/*
 * Carries the outcome of one request: a success flag, an error type code and the raw reply text,
 * kept unparsed.
 */
package com.lanmevex.http;

public class ResultBlockDTO
{
    /**
     * Stays 0 unless setErrorType is called; its values are not defined here.
     */
    private int errorType;

    /**
     * 从服务器端获取到的结果
     */
    private String resultFromServer;

    private boolean requestResult;
    
    public String toString()
    {
        return "requestResult=" + requestResult + " errorType=" + errorType + "\nresultFromServer=" + resultFromServer;
    }
    
    public boolean isRequestResult()
    {
        return requestResult;
    }

    public void setRequestResult(boolean requestResult)
    {
        this.requestResult = requestResult;
    }

    public String getResultFromServer()
    {
        return resultFromServer;
    }

    public void setResultFromServer(String resultFromServer)
    {
        this.resultFromServer = resultFromServer;
    }

    public int getErrorType()
    {
        return errorType;
    }

    public void setErrorType(int errorType)
    {
        this.errorType = errorType;
    }
}
