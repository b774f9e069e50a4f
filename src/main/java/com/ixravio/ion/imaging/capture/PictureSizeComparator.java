/*
 * Orders camera picture sizes by ascending width alone.
 */
package com.ixravio.ion.imaging.capture;

import android.hardware.Camera;

import java.util.Comparator;

public class PictureSizeComparator implements Comparator<Camera.Size> {

    @Override
    public int compare(Camera.Size s1, Camera.Size s2) {
        // Heights are ignored, so sizes with the same width compare as equal.
        return Integer.compare(s1.width, s2.width);
    }
}
