package com.ixravio.ion.security.authentication.pin;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Starts the PIN screens and keeps the PIN reminder choice.
 */
public interface PinManager {

    boolean currentUserHasExceededMaxAttempts();

    boolean currentUserHasPin();

    void setRemindForPinOnLogin(boolean remindForPinOnLogin);

    void startChangePin(IonActivity activity);

    void startCreatePin(IonActivity activity);

    void startDeletePin(IonActivity activity);

    void startPinUnlock(IonActivity activity);

    boolean startPinWizard(IonActivity activity);

    /**
     * Hands out the PIN manager of the application's authentication manager.
     */
    final class Factory {
        private Factory() {
        }

        public static PinManager get() {
            return AuthenticationManager.Factory.get().getPinManager();
        }
    }
}
