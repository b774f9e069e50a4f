/*
 * Each time an image closes, this decrements the reader's counter b while holding lock a. It then
 * closes the reader when flag c is set and the count has reached zero. For example, with b at 1
 * and c true, one close brings b to 0 and closes the reader. With c false, b reaches 0 and the
 * reader stays open.
 */
package camera.output;

import androidx.camera.core.ForwardingImageProxy;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.SafeCloseImageReaderProxy;

public final class ImageCloseCounter implements ForwardingImageProxy.OnImageCloseListener {
    public final SafeCloseImageReaderProxy reader;

    public ImageCloseCounter(SafeCloseImageReaderProxy safeCloseImageReaderProxy) {
        reader = safeCloseImageReaderProxy;
    }

    @Override
    public final void b(ImageProxy imageProxy) {
        SafeCloseImageReaderProxy safeCloseImageReaderProxy = reader;
        // Holding a makes the decrement and the zero check one step, so two closes on different
        // threads cannot both read the same b.
        synchronized (safeCloseImageReaderProxy.a) {
            int i = safeCloseImageReaderProxy.b - 1;
            safeCloseImageReaderProxy.b = i;
            if (safeCloseImageReaderProxy.c && i == 0) {
                safeCloseImageReaderProxy.close();
            }
        }
    }
}
