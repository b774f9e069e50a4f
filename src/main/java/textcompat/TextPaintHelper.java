/*
 * Static wrappers that build PrecomputedText parameters from a TextPaint and mark a view as an
 * accessibility heading, each forwarding straight to the platform API.
 */
package textcompat;

import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.View;

public abstract class TextPaintHelper {
    public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static PrecomputedText.Params buildParams(PrecomputedText.Params.Builder builder) {
        return builder.build();
    }

    public static void setAccessibilityHeading(View view) {
        // Always passes true, so this helper only marks a view as a heading and never clears it.
        view.setAccessibilityHeading(true);
    }
}
