/*
 * Converts a java.net.HttpCookie into a flat JsonObject with eleven keys, using the same names
 * HttpCookieDeserializer reads back. String getters are written as returned. Discard, secure,
 * maxAge and version come from primitive getters, so those four keys are always present.
 */
package com.ixravio.ion.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.HttpCookie;

public class HttpCookieSerializer implements JsonSerializer<HttpCookie>
{
    @Override
    public JsonElement serialize(final HttpCookie httpCookie, final Type type, final JsonSerializationContext jsonSerializationContext)
    {
        final JsonObject cookieObject = new JsonObject();
        cookieObject.addProperty("comment", httpCookie.getComment());
        cookieObject.addProperty("commentURL", httpCookie.getCommentURL());
        cookieObject.add("discard", new JsonPrimitive(httpCookie.getDiscard()));
        cookieObject.addProperty("domain", httpCookie.getDomain());
        // maxAge stays a long; HttpCookie reports -1 for a cookie without an explicit lifetime,
        // and the deserializer restores that value through setMaxAge.
        cookieObject.addProperty("maxAge", httpCookie.getMaxAge());
        cookieObject.addProperty("name", httpCookie.getName());
        cookieObject.addProperty("path", httpCookie.getPath());
        cookieObject.addProperty("portlist", httpCookie.getPortlist());
        cookieObject.add("secure", new JsonPrimitive(httpCookie.getSecure()));
        cookieObject.addProperty("value", httpCookie.getValue());
        cookieObject.addProperty("version", httpCookie.getVersion());
        return cookieObject;
    }
}
