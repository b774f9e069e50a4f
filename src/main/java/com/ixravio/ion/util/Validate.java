/*
 * Static argument checks: each method returns normally when its condition holds and otherwise
 * throws ValidateException with the given name in the message. The class keeps no state and its
 * private constructor blocks instances, so callers invoke the checks directly at the top of their
 * own methods.
 */
package com.ixravio.ion.util;

import android.os.Looper;
import android.text.TextUtils;

import java.util.Collection;

public final class Validate {

    public static void isPositive(int val, String name) {
        if (val <= 0) {
            throw new ValidateException("Argument '" + name + "' must be positive");
        }
    }

    public static void isPositive(long val, String name) {
        if (val <= 0) {
            throw new ValidateException("Argument '" + name + "' must be positive");
        }
    }

    public static void isPositive(double val, String name) {
        // NaN needs its own test, since NaN <= 0.0 is false and NaN would otherwise pass.
        if (Double.isNaN(val) || val <= 0.0) {
            throw new ValidateException("Argument '" + name + "' must be positive");
        }
    }

    private Validate() {

    }

    public static void checkOnMainThread() {
        // Compares the calling thread with the main looper's thread, so a call from any worker or
        // background thread fails.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new ValidateException("This method should be called from the Main Thread");
        }
    }

    public static <T> void containsNoNulls(Collection<T> container, String name) {
        // A null container fails here with the argument message, before the loop could throw
        // NullPointerException.
        notNull(container, name);
        for (T item : container) {
            if (item == null) {
                throw new ValidateException("Container '" + name + "' cannot contain null values");
            }
        }
    }

    public static void notNull(Object obj, String name) {
        if (obj == null) {
            throw new ValidateException("Argument '" + name + "' cannot be null");
        }
    }

    public static void notNullOrBlank(String string, String name) {
        // Rejects null, "" and strings made up only of whitespace.
        if (TextUtils.isEmpty(string) || TextUtils.getTrimmedLength(string) == 0) {
            throw new ValidateException("Argument '" + name + "' cannot be null or empty");
        }
    }

    public static <T> void notNullOrEmpty(Collection<T> container, String name) {
        notNull(container, name);
        if (container.isEmpty()) {
            throw new ValidateException("Container '" + name + "' cannot be empty");
        }
    }

    public static void oneOf(Object object, String name, Object... values) {
        for (Object value : values) {
            // Uses equals, with a null allowed value matching only a null object; an empty values
            // array always ends in the throw below.
            if (value != null ? value.equals(object) : object == null) {
                return;
            }
        }
        throw new ValidateException("Argument '" + name + "' was not one of the allowed values");
    }
}
