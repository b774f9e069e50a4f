/*
 * Copies header name/value pairs into an OkHttp Request.Builder and skips any pair whose value is
 * null; both selector branches apply this same rule.
 */
package com.ixravio.ion.request;

import java.util.function.BiConsumer;

import okhttp3.Request;

public final class HeaderAddingConsumer implements BiConsumer {

    public final int selector;
    public final Request.Builder builder;

    public HeaderAddingConsumer(Request.Builder builder, int selector) {
        this.selector = selector;

        this.builder = builder;
    }

    @Override
    public final void accept(Object name, Object value) {

        String headerName = (String) name;
        String headerValue = (String) value;


        // The casts above throw ClassCastException for non-String keys or values, and addHeader
        // appends rather than replaces, so a name fed through two consumers is sent twice.
        switch (this.selector) {

            case 0:


                if (headerValue != null) {
                    this.builder.addHeader(headerName, headerValue);
                    return;
                }
                return;

            default:
                if (headerValue != null) {
                    this.builder.addHeader(headerName, headerValue);
                }
        }
    }
}
