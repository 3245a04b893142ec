/*
 * Holds the latest BalanceInfo in a static field guarded by the class lock. The field is filled by
 * instantiate's own request and by BalanceProvider.refresh, which also writes here. Each query
 * answers false while nothing has been stored.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

public class BalanceCache {

    private static BalanceProvider.BalanceInfo internalBalanceInfo;

    /**
     * Requests the balance with async set to true, so the field keeps its previous value, null at
     * first, until the callback arrives.
     */
    public static void instantiate(Context context){
        ApiWrapper.getBalanceInfo(context, true, new ApiWrapper.BalanceInfoListener() {
            @Override
            public void onResult(BalanceProvider.BalanceInfo balanceInfo) {
                setBalanceInfo(balanceInfo);
            }
        });
    }

    public static BalanceProvider.BalanceInfo getBalanceInfo() {
        synchronized (BalanceCache.class) {
            return internalBalanceInfo;
        }
    }

    public static void setBalanceInfo(BalanceProvider.BalanceInfo balanceInfo){
        synchronized (BalanceCache.class) {
            internalBalanceInfo = balanceInfo;
        }
    }

    /**
     * Each query reads the field once, so a concurrent setBalanceInfo cannot make the null check
     * and the use see different objects.
     */
    public static boolean useCashlessByDefault() {
        BalanceProvider.BalanceInfo balanceInfo = getBalanceInfo();
        return balanceInfo != null && balanceInfo.getCashless().useByDefault();
    }

    public static boolean canUseCashless(){
        BalanceProvider.BalanceInfo balanceInfo = getBalanceInfo();
        return balanceInfo != null && balanceInfo.getCashless().showSwitch();
    }

    public static boolean useBonus() {
        BalanceProvider.BalanceInfo balanceInfo = getBalanceInfo();
        return balanceInfo != null && balanceInfo.getBonus().use();
    }

    public static boolean canUseBonusForOrder(){
        BalanceProvider.BalanceInfo balanceInfo = getBalanceInfo();
        return balanceInfo != null && balanceInfo.getBonus().canUseForOrder();
    }
}
