/*
 * Lazy singleton that fetches balance info through ApiWrapper, keeps the last result and copies it
 * into BalanceCache. The needRefresh flag starts true and is cleared whenever a fetch starts, so
 * checkUseBonusOrCashless can answer from the stored value instead of fetching again; setting it
 * true forces the next check to fetch. BalanceInfo bundles Bonus and Cashless value objects, whose
 * predicates decide whether each payment source is turned on and holds enough balance for an
 * order.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

public class BalanceProvider {

    private static BalanceProvider mInstance = null;

    /**
     * The second check inside the class lock stops two threads that both saw null from creating
     * two instances.
     */
    public static BalanceProvider instance() {
        if (mInstance == null) {
            synchronized (BalanceProvider.class) {
                if (mInstance == null) {
                    mInstance = new BalanceProvider();
                }
            }
        }
        return mInstance;
    }

    /**
     * Starts true so that the first checkUseBonusOrCashless call fetches.
     */
    private boolean mNeedRefresh = true;
    private BalanceInfo mBalanceInfo;

    public boolean needRefresh() {
        return mNeedRefresh;
    }

    public void setNeedRefresh(boolean value) {
        mNeedRefresh = value;
    }

    /**
     * Without a pending refresh it answers from mBalanceInfo at once; otherwise it fetches with
     * async false and answers from the stored value. Missing info gives false.
     */
    public void checkUseBonusOrCashless(Context context, final UsingResult usingResult) {
        if (!needRefresh()) {
            usingResult.onResult(mBalanceInfo != null ? mBalanceInfo.use() : false);
        } else {
            refresh(context, false, new ApiWrapper.BalanceInfoListener() {
                @Override
                public void onResult(BalanceInfo balanceInfo) {
                    // mBalanceInfo has just been set by refresh's callback to the same object
                    // passed in.
                    usingResult.onResult(mBalanceInfo == null ? false : mBalanceInfo.use());
                }
            });
        }
    }

    /**
     * Always fetches asynchronously, even when needRefresh is false.
     */
    public void getInfo(Context context, final ApiWrapper.BalanceInfoListener balanceInfoListener) {
        refresh(context, true, balanceInfoListener);
    }

    public void getInfo(Context context, boolean async, final ApiWrapper.BalanceInfoListener balanceInfoListener) {
        refresh(context, async, balanceInfoListener);
    }

    private void refresh(Context context, boolean async, final ApiWrapper.BalanceInfoListener balanceInfoListener) {
        // The flag is cleared before the request, so a check made while the request is in flight
        // answers from the old value, or false if there is none yet.
        setNeedRefresh(false);
        ApiWrapper.getBalanceInfo(context, async, new ApiWrapper.BalanceInfoListener() {
            @Override
            public void onResult(BalanceInfo balanceInfo) {
                mBalanceInfo = balanceInfo;
                // The listener must be non-null, and it runs before BalanceCache is updated.
                balanceInfoListener.onResult(mBalanceInfo);
                BalanceCache.setBalanceInfo(balanceInfo);
            }
        });
    }

    public static class BalanceInfo {

        private Bonus mBonus;
        private Cashless mCashless;

        public Bonus getBonus() {
            return mBonus;
        }

        public Cashless getCashless() {
            return mCashless;
        }

        public BalanceInfo(Bonus bonus, Cashless cashless) {
            mBonus = bonus;
            mCashless = cashless;
        }

        /**
         * Needs both parts non-null: true if bonus is turned on or cashless counts as in use.
         */
        public boolean use() {
            return getBonus().use() || getCashless().use();
        }

        public static class Cashless {

            private boolean mUseByDefault;
            private boolean mUseMinimalValueForStart;
            private double mMinimalValueForStart;
            private boolean mUseMinimalValue;
            private double mMinimalValue;
            private double mValue;

            /**
             * With useByDefault false, a value of 150 gives true and 0 gives false.
             */
            public boolean use() {
                return useByDefault() || getValue() > 0;
            }

            public boolean useByDefault() {
                return mUseByDefault;
            }

            public boolean useMinimalValueForStart() {
                return mUseMinimalValueForStart;
            }

            public double getMinimalValueForStart() {
                return mMinimalValueForStart;
            }

            public boolean useMinimalValue() {
                return mUseMinimalValue;
            }

            public double getMinimalValue() {
                return mMinimalValue;
            }

            public double getValue() {
                return mValue;
            }

            /**
             * With a start minimum turned on, the value must be strictly above it: minimum 100 and
             * value 100 gives false, 100.5 gives true. Without a minimum, any positive value
             * passes.
             */
            public boolean canUseForOrder() {
                return use()
                    && (
                        (!useMinimalValueForStart() && getValue() > 0)
                        || (useMinimalValueForStart() && getValue() > getMinimalValueForStart())
                    );
            }

            /**
             * Same balance test as canUseForOrder, but it needs useByDefault rather than use(), so
             * a positive balance alone never shows the switch.
             */
            public boolean showSwitch() {
                return useByDefault()
                        && (
                        (!useMinimalValueForStart() && getValue() > 0)
                        || (useMinimalValueForStart() && getValue() > getMinimalValueForStart())
                );
            }

            public Cashless(boolean useByDefault, boolean useMinimalValueForStart, double minimalValueForStart, boolean useMinimalValue, double minimalValue, double value) {
                mUseByDefault = useByDefault;
                mUseMinimalValueForStart = useMinimalValueForStart;
                mMinimalValueForStart = minimalValueForStart;
                mUseMinimalValue = useMinimalValue;
                mMinimalValue = minimalValue;
                mValue = value;
            }

        }

        public static class Bonus {

            private boolean mUse;
            private boolean mUseMinimalValueForStart;
            private double mMinimalValueForStart;
            private final boolean mUseMaximumForOrder;
            private double mMaximumForOrder;
            private double mValue;

            /**
             * Only the stored flag; the balance plays no part here.
             */
            public boolean use() {
                return mUse;
            }

            public boolean useMinimalValueForStart() {
                return mUseMinimalValueForStart;
            }

            public double getMinimalValueForStart() {
                return mMinimalValueForStart;
            }

            public boolean useMaximumForOrder() {
                return mUseMaximumForOrder;
            }

            public double getMaximumForOrder() {
                return mMaximumForOrder;
            }

            public double getValue() {
                return mValue;
            }

            /**
             * Same threshold rule as Cashless: turned on, no minimum and a value of 0 gives false.
             */
            public boolean canUseForOrder() {
                return use()
                        && (
                        (!useMinimalValueForStart() && getValue() > 0)
                        || (useMinimalValueForStart() && getValue() > getMinimalValueForStart())
                );
            }

            /**
             * Formats with String.format in the default locale, using the pattern from
             * Customization.
             */
            public String getValueAsString() {
                return String.format(Customization.getFloatFormat(), getValue());
            }

            public Bonus(boolean use, boolean useMinimalValueForStart, double minimalValueForStart, boolean useMaximumForOrder, double maximumForOrder, double value) {
                mUse = use;
                mUseMinimalValueForStart = useMinimalValueForStart;
                mMinimalValueForStart = minimalValueForStart;
                mUseMaximumForOrder = useMaximumForOrder;
                mMaximumForOrder = maximumForOrder;
                mValue = value;
            }

        }

    }

    /**
     * Receives false when no balance info is available.
     */
    public interface UsingResult {
        void onResult(boolean useBonusOrCashless);
    }

}
