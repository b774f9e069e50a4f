package com.ixravio.ion.imaging.capture;

import com.google.gson.annotations.SerializedName;

/**
 * A class representing a media content type response from the server.
 */
public class MediaContentTypeResponse {

    /**
     * Gson fills this from the JSON field addPrivilege. If the field is absent it stays false.
     */
    @SerializedName("addPrivilege")
    private boolean addPrivilege;

    public boolean hasAddPrivilege() {
        return addPrivilege;
    }
}
