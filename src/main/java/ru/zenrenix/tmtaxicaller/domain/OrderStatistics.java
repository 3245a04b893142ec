/*
 * A plain holder for a calculated order's bill, filled through setters and read through getters.
 * The only derived value is the trip time, which is turned into display text through a formatted
 * string resource.
 */
package ru.zenrenix.tmtaxicaller.domain;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;

/**
 * The bill of a calculated order: the total, how it is split, the trip's distance (km) and time
 * (minutes). The split stays null until the server has sent a bill.
 */
public class OrderStatistics {

    /**
     * The parts of the total paid by cash, cashless, bonus and bank card.
     */
    public static class TaxDetailsInfo {
        private double mCash;
        private double mCashless;
        private double mBonus;
        private double mBankCard;

        public double getCash() {
            return mCash;
        }

        public void setCash(double cash) {
            mCash = cash;
        }

        public double getCashless() {
            return mCashless;
        }

        public void setCashless(double cashless) {
            mCashless = cashless;
        }


        public double getBonus() {
            return mBonus;
        }

        public void setBonus(double bonus) {
            mBonus = bonus;
        }

        public double getBankCard() {
            return mBankCard;
        }

        public void setBankCard(double bankCard) {
            mBankCard = bankCard;
        }

    }

    private TaxDetailsInfo mTaxDetails;
    private double mFullTax;
    private double mDistance;
    /**
     * Stored in whole minutes and readable only as text, through getTimeAsString.
     */
    private int mTime;

    public TaxDetailsInfo getTaxDetails() {
        return mTaxDetails;
    }

    public void setTaxDetails(TaxDetailsInfo taxDetails) {
        mTaxDetails = taxDetails;
    }

    public double getFullTax() {
        return mFullTax;
    }

    public void setFullTax(double fullTax) {
        mFullTax = fullTax;
    }


    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public void setTime(int minutes) {
        mTime = minutes;
    }



    public String getTimeAsString() {
        // Uses the application context because the object holds no Context of its own. With mTime
        // set to 25, the format string receives the number 25.
        return TaxiCallerApplication.getContext().getString(R.string.tripTimeMinutesFormat, mTime);
    }
}
