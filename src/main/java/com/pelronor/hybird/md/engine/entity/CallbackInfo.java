/*
 * Plain holder for one answer to the page; any of its fields may be null.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 回调页面的信息：回调 id、数据、错误
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
