// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain.payment;

public class Card {
    public String getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getBrand() {
        return null;
    }

    public String getPaymentSystem() {
        return null;
    }
}
