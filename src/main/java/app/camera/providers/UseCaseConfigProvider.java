/*
 * Builds a new Camera2UseCaseConfigFactory from the given context on each call, with no caching.
 */
package app.camera.providers;

import android.content.Context;

import androidx.camera.camera2.internal.Camera2UseCaseConfigFactory;
import androidx.camera.core.impl.UseCaseConfigFactory;

/**
 * Provider for {@link UseCaseConfigFactory}.
 */
public final class UseCaseConfigProvider implements UseCaseConfigFactory.Provider {

    @Override
    public final Camera2UseCaseConfigFactory newInstance(Context context) {
        return new Camera2UseCaseConfigFactory(context);
    }
}
