package ru.zenrenix.tmtaxicaller.domain.payment;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * A card saved at the payment gateway. The number is the masked one the gateway keeps; the id is
 * what the app stores as its current payment system.
 */
public class Card implements Serializable {
    /**
     * Set only by parseFromJson. Serializable so it can travel in a fragment's arguments.
     */
    private String mId;
    private String mNumber;
    private String mBrand;
    private String mPaymentSystem;

    public String getId() {
        return mId;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getBrand() {
        return mBrand;
    }

    public String getPaymentSystem() {
        return mPaymentSystem;
    }

    /**
     * Reads one item of the card list: {"id", "attributes": {"number", "brand", "payment_system"}}.
     */
    public static Card parseFromJson(JsonObject item) {
        final JsonObject attributes = item.getAsJsonObject("attributes");
        final Card card = new Card();
        // Every field is required. A missing key makes get return null, and getAsString then
        // throws NullPointerException.
        card.mId = item.get("id").getAsString();
        card.mNumber = attributes.get("number").getAsString();
        card.mBrand = attributes.get("brand").getAsString();
        card.mPaymentSystem = attributes.get("payment_system").getAsString();
        return card;
    }
}
