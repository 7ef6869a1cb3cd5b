/*
 * Adds one int to ResultBlockDTO. It stays 0 until setServerErrorCode is called.
 */
package com.welnerel.http;

import com.lanmevex.http.ResultBlockDTO;

/**
 * The common library's request outcome: a ResultBlockDTO that also keeps the error code the
 * server's reply stands for.
 */
public class CResultBlockDTO extends ResultBlockDTO {

    private int serverErrorCode;

    public void setServerErrorCode(int serverErrorCode) {
        this.serverErrorCode = serverErrorCode;
    }
}
