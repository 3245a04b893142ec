// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.misc;

public abstract class OrderCheck {
    public abstract boolean isActive();

    public abstract boolean check();

    public abstract boolean isStrict();
}
