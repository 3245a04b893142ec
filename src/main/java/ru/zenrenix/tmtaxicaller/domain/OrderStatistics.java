// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

public class OrderStatistics {

    public static class TaxDetailsInfo {
        public double getCash() {
            return 0;
        }

        public void setCash(double cash) {
        }

        public double getCashless() {
            return 0;
        }

        public double getBonus() {
            return 0;
        }

        public void setBonus(double bonus) {
        }

        public double getBankCard() {
            return 0;
        }
    }

    public TaxDetailsInfo getTaxDetails() {
        return null;
    }

    public double getFullTax() {
        return 0;
    }

    public double getDistance() {
        return 0;
    }

    public String getTimeAsString() {
        return null;
    }
}
