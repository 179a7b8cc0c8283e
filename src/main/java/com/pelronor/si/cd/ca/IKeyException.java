/*
 * Checked exception whose getErrMsg returns the same text that is also passed on as getMessage.
 */
package com.pelronor.si.cd.ca;

/**
 * CA 操作异常，errMsg 为出错说明
 */
public class IKeyException extends Exception {

    private String errMsg;

    public IKeyException(String errMsg){
        super(errMsg);
        this.errMsg = errMsg;
    }

    public String getErrMsg(){
        return errMsg;
    }
}
