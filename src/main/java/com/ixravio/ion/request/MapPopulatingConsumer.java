package com.ixravio.ion.request;

import com.ixravio.ion.util.HeaderUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Selector 0 expects URI keys with List values and files them as cookies; any other selector
 * expects String pairs and stores them through HeaderUtil.putLowerCaseEntry.
 */
public final class MapPopulatingConsumer implements BiConsumer {

    public final int selector;
    public final HashMap map;

    public MapPopulatingConsumer(HashMap map, int selector) {
        this.selector = selector;
        this.map = map;
    }

    @Override
    public final void accept(Object key, Object value) {

        switch (this.selector) {

            case 0:

                // Entries of the wrong types fail these casts.
                URI uri = (URI) key;
                List cookies = (List) value;
                PersistentCookieStore.putCookiesForUri(this.map, uri, cookies);

                return;

            default:

                String headerName = (String) key;
                String headerValue = (String) value;

                // Entries of any type other than String fail the casts just above.
                HeaderUtil.putLowerCaseEntry(this.map, headerName, headerValue);
                return;

        }
    }
}
