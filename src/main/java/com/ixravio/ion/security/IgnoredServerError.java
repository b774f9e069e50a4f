package com.ixravio.ion.security;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Delivered to a request whose server error the user chose to ignore, so that the common error
 * handling passes it by.
 */
public class IgnoredServerError extends VolleyError {
    public IgnoredServerError(NetworkResponse response, VolleyError cause) {
        super(response);
        initCause(cause);
    }
}
