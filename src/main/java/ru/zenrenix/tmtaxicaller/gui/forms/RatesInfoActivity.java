// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

public class RatesInfoActivity extends TaxiCallerActivity {
}
