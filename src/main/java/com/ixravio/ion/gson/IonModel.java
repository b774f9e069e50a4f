package com.ixravio.ion.gson;

/**
 * Base of the models read from and written to JSON with Gson.
 */
public class IonModel {
}
