/*
 * Carries a request's outcome back: response text to onSucess, error text to onError.
 */
package com.pelronor.bcpcs.auth;

/**
 * CDSI请求结果的回显接口
 */
public interface Callback {

    void onSucess(String data);

    void onError(String error);
}
