package com.ixravio.ion.request;

import java.util.function.BiConsumer;

import okhttp3.Request;

/**
 * Selector 0 and every other value behave the same: a header is added only when its value is
 * non-null.
 */
public final class HeaderAddingConsumer implements BiConsumer {

    public final int selector;
    public final Request.Builder builder;

    public HeaderAddingConsumer(Request.Builder builder, int selector) {
        this.selector = selector;

        this.builder = builder;
    }

    @Override
    public final void accept(Object obj, Object obj2) {

        int i = this.selector;
        // Keys and values must be Strings; other types fail the cast.
        String str = (String) obj;
        String str2 = (String) obj2;


        switch (i) {

            case 0:


                if (str2 != null) {
                    // addHeader appends rather than replaces, so a repeated name is sent more than
                    // once.
                    this.builder.addHeader(str, str2);
                    return;
                }
                return;

            default:
                if (str2 != null) {
                    this.builder.addHeader(str, str2);
                }
        }
    }
}
