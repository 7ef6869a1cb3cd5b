package com.lanmevex.http;

public class ResultBlockDTO
{
    private int errorType;

    /**
     * 从服务器端获取到的结果
     */
    private String resultFromServer;

    private boolean requestRusult;
    
    public String toString()
    {
        return "requestRusult=" + requestRusult + " errorType=" + errorType + "\nresultFromServer=" + resultFromServer;
    }
    
    public boolean isRequestRusult()
    {
        return requestRusult;
    }

    public void setRequestRusult(boolean requestRusult)
    {
        this.requestRusult = requestRusult;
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
