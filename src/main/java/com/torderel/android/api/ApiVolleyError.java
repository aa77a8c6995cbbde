/*
 * Wraps a parsed ApiError as a VolleyError; ErrorLogger.toApiError returns it unchanged.
 */
package com.torderel.android.api;

import com.android.volley.VolleyError;
import com.torderel.android.model.ApiError;

public class ApiVolleyError extends VolleyError{
    public ApiError error;
    
    public ApiError getApiError() {
        return error;
    }
}
