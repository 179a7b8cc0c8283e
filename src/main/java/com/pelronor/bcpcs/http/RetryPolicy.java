/*
 * Supplies a request's current timeout and retry count; retry may throw VolleyError.
 */
package com.pelronor.bcpcs.http;

public interface RetryPolicy {

    int getCurrentTimeout();

    int getCurrentRetryCount();

    void retry(VolleyError error) throws VolleyError;
}
