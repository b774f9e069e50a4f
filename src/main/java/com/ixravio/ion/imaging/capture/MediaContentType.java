package com.ixravio.ion.imaging.capture;

import java.text.Collator;

/**
 * A class representing a media content type from the server.
 */
public class MediaContentType implements Comparable<MediaContentType> {

    private String key;

    private String display;

    /**
     * Sorts the content type by the display text.
     */
    @Override
    public int compareTo(MediaContentType another) {
        // Compares with the shared collator, so the order follows the default locale at class
        // load.
        return collator.compare(display, another.display);
    }

    public String getDisplay() {
        return display;
    }

    public String getKey() {
        return key;
    }

    private static final Collator collator = Collator.getInstance();

    static {
        // SECONDARY strength ignores case but not accents, so "Photo" and "photo" compare as
        // equal.
        collator.setStrength(Collator.SECONDARY);
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
