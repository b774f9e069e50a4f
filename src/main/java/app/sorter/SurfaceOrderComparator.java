/*
 * Ranks session output configurations by the class recorded for each output, so that sorting with
 * this comparator groups outputs by rank. The rank method maps a class to 0, 1 or 2, and compare
 * subtracts one rank from the other. Within this class, the held sorter is touched only by a null
 * check.
 */
package app.sorter;

import android.media.MediaCodec;

import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.internal.compat.workaround.SurfaceSorter;

import java.util.Comparator;

/**
 * Порядок выходов: сначала превью, затем прочие, видео последним.
 */
public final class SurfaceOrderComparator implements Comparator<SessionConfig.OutputConfig> {

    public final SurfaceSorter sorter;

    public SurfaceOrderComparator(final SurfaceSorter sorter) {
        this.sorter = sorter;
    }

    private int getOutputConfigSurfaceClassValue(final SessionConfig.OutputConfig outputConfig) {
        // Throws NullPointerException here when the sorter is null, before the output is ranked.
        sorter.getClass();
        Class<?> type = outputConfig.d().f;
        // Maps the recorded class to a rank: MediaCodec or VideoCapture give 2, Preview gives 0,
        // and any other value, null included, gives 1.
        if (type == MediaCodec.class || type == VideoCapture.class) {
            return 2;
        } else if (type == Preview.class) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int compare(
        final SessionConfig.OutputConfig config1,
        final SessionConfig.OutputConfig config2
    ) {
        final int value1 = getOutputConfigSurfaceClassValue(config1);
        final int value2 = getOutputConfigSurfaceClassValue(config2);
        // Ranks stay between 0 and 2, so the subtraction cannot overflow. For example, a Preview
        // output against a VideoCapture output gives 0 - 2 = -2, which puts the preview first, and
        // equal ranks give 0.
        return value1 - value2;
    }
}
