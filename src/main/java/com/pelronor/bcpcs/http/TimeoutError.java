package com.pelronor.bcpcs.http;

/**
 * Indicates that the request timed out.
 */
public class TimeoutError extends VolleyError {

}
