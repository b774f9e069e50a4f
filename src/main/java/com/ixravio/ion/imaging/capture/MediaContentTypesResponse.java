package com.ixravio.ion.imaging.capture;

import java.util.List;

/**
 * A class representing the media content types response from the server.
 */
public class MediaContentTypesResponse {

    private List<MediaContentType> contentType;

    public List<MediaContentType> getContentType() {
        return contentType;
    }
}
