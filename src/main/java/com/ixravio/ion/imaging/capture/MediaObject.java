package com.ixravio.ion.imaging.capture;

/**
 * A class representing a stored media object, as answered by the server after an upload.
 */
public class MediaObject {

    private String id;

    public String getId() {
        return id;
    }
}
