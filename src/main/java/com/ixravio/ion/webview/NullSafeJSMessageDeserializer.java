/*
 * Turns a JSON element into a JSMessage for Gson, and builds an empty message when the element is
 * missing or is JSON null.
 */
package com.ixravio.ion.webview;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class NullSafeJSMessageDeserializer implements JsonDeserializer<JSMessage> {

    @Override
    public JSMessage deserialize(final JsonElement json, final Type typeOfT,
                                 final JsonDeserializationContext context)
            throws JsonParseException {

        if(json instanceof JsonNull || json == null) {
            return new JSMessage();
        }
        // Any other non-object element, such as an array or a string, makes getAsJsonObject throw
        // IllegalStateException.
        return new JSMessage(json.getAsJsonObject());
    }

    public NullSafeJSMessageDeserializer() {}
}
