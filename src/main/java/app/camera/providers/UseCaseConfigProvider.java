package app.camera.providers;

import androidx.camera.core.impl.UseCaseConfigFactory;

/**
 * Provider for {@link UseCaseConfigFactory}.
 */
public final class UseCaseConfigProvider implements UseCaseConfigFactory.Provider {
}
