package ru.zenrenix.tmtaxicaller.api.payment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Answer to a card binding: either finished, or required with a bank page to open (web) and/or a
 * held amount the user has to type in (amount).
 */
public class AuthorizationResult {
    private static final String FINISHED_STATUS = "finished";
    private static final String REQUIRED_STATUS = "required";

    private String mId;
    private String mStatus;
    private boolean mWeb;
    private boolean mAmount;
    private String mPath;

    public boolean isFinished() {
        return FINISHED_STATUS.equals(mStatus);
    }

    /**
     * A status other than "finished" or "required" makes both checks false.
     */
    public boolean isAuthorizationRequired() {
        return REQUIRED_STATUS.equals(mStatus);
    }

    public boolean isWebAuthorization() {
        return mWeb;
    }

    public boolean isAmountAuthorization() {
        return mAmount;
    }

    public String getAuthorizationPath() {
        return mPath;
    }

    public String getId() {
        return mId;
    }

    /**
     * Reads {"data": {"id", "attributes": {"status", "web", "amount", "path"}}}.
     */
    public static AuthorizationResult parseFromJson(JsonObject jsonObject) {
        final JsonObject data = jsonObject.getAsJsonObject("data");
        final JsonObject attributes = data.getAsJsonObject("attributes");
        final AuthorizationResult result = new AuthorizationResult();
        // id, status, web and amount must be present; a missing one throws NullPointerException.
        result.mId = data.get("id").getAsString();
        result.mStatus = attributes.get("status").getAsString();
        result.mWeb = attributes.get("web").getAsBoolean();
        result.mAmount = attributes.get("amount").getAsBoolean();
        final JsonElement path = attributes.get("path");
        // Only path may be missing or JSON null.
        result.mPath = path == null || path.isJsonNull() ? null : path.getAsString();
        return result;
    }
}
