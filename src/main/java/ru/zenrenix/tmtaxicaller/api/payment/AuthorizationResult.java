// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.api.payment;

public class AuthorizationResult {
    public boolean isFinished() {
        return false;
    }

    public boolean isAuthorizationRequired() {
        return false;
    }

    public boolean isWebAuthorization() {
        return false;
    }

    public boolean isAmountAuthorization() {
        return false;
    }

    public String getAuthorizationPath() {
        return null;
    }

    public String getId() {
        return null;
    }
}
