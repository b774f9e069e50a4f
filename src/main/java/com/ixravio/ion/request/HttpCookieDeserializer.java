/*
 * Rebuilds a java.net.HttpCookie from a Gson JsonObject whose keys match those
 * HttpCookieSerializer writes, so cookies can round-trip through JSON. Each property is read
 * through a helper that returns null when the key is absent. The string fields are then set
 * directly. The boolean, max-age and version fields are set only when present, so HttpCookie keeps
 * its own defaults for any missing ones.
 */
package com.ixravio.ion.request;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.HttpCookie;

public class HttpCookieDeserializer implements JsonDeserializer<HttpCookie>
{
    @Override
    public HttpCookie deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
    {
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object.
        final JsonObject cookieObject = jsonElement.getAsJsonObject();
        final String comment = getStringOrNull(cookieObject, "comment");
        final String commentUrl = getStringOrNull(cookieObject, "commentURL");
        final Boolean discard = getBooleanOrNull(cookieObject, "discard");
        final String cookieDomain = getStringOrNull(cookieObject, "domain");
        final String name = getStringOrNull(cookieObject, "name");
        final String path = getStringOrNull(cookieObject, "path");
        final Boolean secure = getBooleanOrNull(cookieObject, "secure");
        final Long age = getLongOrNullForAge(cookieObject);
        final String portlist = getStringOrNull(cookieObject, "portlist");
        final String value = getStringOrNull(cookieObject, "value");
        final Integer version = getIntegerOrNullForVersion(cookieObject);

        // HttpCookie validates the name in its constructor, so an entry without a usable "name"
        // fails here instead of producing a cookie.
        final HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(cookieDomain);
        cookie.setPath(path);

        if (secure != null)
        {
            cookie.setSecure(secure);
        }

        cookie.setComment(comment);
        cookie.setCommentURL(commentUrl);

        if (discard != null)
        {
            cookie.setDiscard(discard);
        }

        // Example: {"name":"sid","value":"abc","maxAge":3600} gives cookie sid=abc with max age
        // 3600, while secure, discard and version keep their HttpCookie defaults.
        if (age != null)
        {
            cookie.setMaxAge(age);
        }

        cookie.setPortlist(portlist);

        if (version != null)
        {
            // HttpCookie accepts only versions 0 and 1 and throws IllegalArgumentException for any
            // other value.
            cookie.setVersion(version);
        }

        return cookie;
    }

    private static String getStringOrNull(final JsonObject jsonObject, final String propertyName)
    {
        final JsonElement element = jsonObject.get(propertyName);
        return (element == null) ? null : element.getAsString();
    }

    private static Long getLongOrNullForAge(final JsonObject jsonObject)
    {
        final JsonElement ageElement = jsonObject.get("maxAge");
        // Reads key "maxAge", the same name the serializer writes; getAsLong throws if the element
        // is not numeric.
        return (ageElement == null) ? null : ageElement.getAsLong();
    }

    private static Integer getIntegerOrNullForVersion(final JsonObject jsonObject)
    {
        final JsonElement versionElement = jsonObject.get("version");
        return (versionElement == null) ? null : versionElement.getAsInt();
    }

    private static Boolean getBooleanOrNull(final JsonObject jsonObject, final String propertyName)
    {
        final JsonElement element = jsonObject.get(propertyName);
        return (element == null) ? null : element.getAsBoolean();
    }
}
