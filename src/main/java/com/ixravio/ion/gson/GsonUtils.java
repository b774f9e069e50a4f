package com.ixravio.ion.gson;

import com.ixravio.ion.util.Validate;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Gson utility class with helpful methods.
 */
public final class GsonUtils {

    /**
     * Gets a string representation of the value for the specified member. Will return null if the
     * element is missing or a JSON null.
     *
     * @param object The JsonObject
     * @param memberName The member name
     * @return The string value of the member, or null if the member is missing or its value is JSON null.
     */
    public static String getAsString(JsonObject object, String memberName) {
        // A null object fails here rather than returning null.
        Validate.notNull(object, "object");
        JsonElement member = object.get(memberName);

        // A missing member and a JSON null both come back as null, so callers cannot tell them
        // apart.
        if (member == null || member instanceof JsonNull ) {
            return null;
        }
        // Non-primitive values are left to Gson's getAsString.
        return member.getAsString();
    }

    /** Hidden constructor. */
    private GsonUtils() {
    }
}
