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

    public MapPopulatingConsumer(HashMap hashMap, int selector) {
        this.selector = selector;
        this.map = hashMap;
    }

    @Override
    public final void accept(Object obj, Object obj2) {

        int i = this.selector;
        switch (i) {

            case 0:

                // Entries of the wrong types fail these casts.
                URI uri = (URI) obj;
                List list = (List) obj2;
                PersistentCookieStore.putCookiesForUri(this.map, uri, list);

                return;

            default:

                String str = (String) obj;
                String str2 = (String) obj2;

                // Entries of any type other than String fail the casts just above.
                HeaderUtil.putLowerCaseEntry(this.map, str, str2);
                return;

        }
    }
}
