/*
 * Gson deserializer that turns a JSON string into a Date by trying each pattern in DATE_FORMATS in
 * order and returning the first one that parses, logging each failed attempt at info level. When
 * no pattern matches, it throws a JsonParseException naming the value and listing the supported
 * patterns.
 */
package com.ixravio.ion.gson;

import com.ixravio.ion.log.Logger;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Deserializes date properties to {@link Date} objects accepting many formats of dates.
 */
public class MultiFormatDateDeserializer implements JsonDeserializer<Date> {

    private static final String TAG = MultiFormatDateDeserializer.class.getSimpleName();
    private static final String[] DATE_FORMATS = new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd" };

    @Override
    public Date deserialize(final JsonElement jsonElement, final Type typeOf, final JsonDeserializationContext context) throws JsonParseException {

        for (final String format : DATE_FORMATS) {
            try {
                // A new US-locale formatter per attempt keeps SimpleDateFormat's mutable state
                // unshared between calls. It parses in the default time zone, so a year-month-day
                // value fails the first pattern and becomes local midnight through the second.
                return new SimpleDateFormat(format, Locale.US).parse(jsonElement.getAsString());
            } catch (final ParseException e) {
                Logger.i(TAG, "Parse exception on date", e);
            }
        }

        throw new JsonParseException("Date unable to be parsed: \"" + jsonElement.getAsString() + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
    }
}
