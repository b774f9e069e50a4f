/*
 * Compares two objects in one of five ways, fixed by the integer given at construction: sizes by
 * area, phonemes by the library comparator, IPTC records by type, palette entries by bounds, and
 * byte arrays for every other kind. Each call casts both arguments to the type its kind expects,
 * so passing objects of another type throws ClassCastException.
 */
package app.camera.callbacks;

import android.util.Size;

import java.util.Comparator;

import org.apache.commons.codec.language.bm.Rule;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.tiff.photometricinterpreters.floatingpoint.PaletteEntry;

/**
 * Comparator whose ordering is chosen by the comparison kind.
 */
public final class DispatchComparator implements Comparator {

    @Override
    public final int compare(Object resolutionA, Object resolutionB) {

        switch (this.comparisonKind) {
            case 0 -> {
                var a = (Size) resolutionA;
                var b = (Size) resolutionB;
                // Widths and heights are multiplied as long so large sizes cannot overflow int,
                // and signum reduces the difference to -1, 0 or 1; for example, 1920x1080
                // (2073600) against 1280x720 (921600) gives 1.
                return Long.signum(
                        (long) a.getWidth() * a.getHeight() -
                                (long) b.getWidth() * b.getHeight());
            }
            case 1 -> {
                Rule.Phoneme firstPhoneme = (Rule.Phoneme) resolutionA;
                Rule.Phoneme secondPhoneme = (Rule.Phoneme) resolutionB;
                return Rule.Phoneme.COMPARATOR.compare(firstPhoneme, secondPhoneme);
            }
            case 2 -> {
                IptcRecord o1 = (IptcRecord) resolutionA;
                IptcRecord o2 = (IptcRecord) resolutionB;
                // Subtracting the first record's type from the second's sorts higher types first.
                return o2.iptcType.getType() - o1.iptcType.getType();
            }
            case 3 -> {
                PaletteEntry e1 = (PaletteEntry) resolutionA;
                PaletteEntry e2 = (PaletteEntry) resolutionB;
                // Entries are ordered by lower bound, and the upper bound only breaks ties.
                if (e1.getLowerBound() == e2.getLowerBound()) {
                    return Double.compare(e1.getUpperBound(), e2.getUpperBound());
                }
                return Double.compare(e1.getLowerBound(), e2.getLowerBound());
            }
            // Any kind other than 0 to 3 lands here. Shorter arrays sort first, and arrays of
            // equal length are decided by the first differing byte, compared signed, so 0x80
            // (-128) sorts before 0x01.
            default -> {
                byte[] first = (byte[]) resolutionA;
                byte[] second = (byte[]) resolutionB;
                if (first.length != second.length) {
                    return first.length - second.length;
                }

                for (int i = 0; i < first.length; i++) {
                    if (first[i] != second[i]) {
                        return first[i] - second[i];
                    }
                }

                return 0;
            }
        }
    }

    public DispatchComparator(int comparisonKind) {

        this.comparisonKind = comparisonKind;
    }

    public final int comparisonKind;
}
