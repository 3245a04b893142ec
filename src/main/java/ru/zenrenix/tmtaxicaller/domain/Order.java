/*
 * Models one taxi order as a set of parts (pickup, destination, stops, time, payment and crew
 * options), each built with this order as its owner so it can read the order's state. The
 * constructor builds every part and sets the card flag from the stored payment system. makeParts
 * builds the displayed part list once, on first use; getPartCount and getPart go through it.
 * Rating data is stored through SettingsProvider, keyed by the order id. Ids of finished orders
 * live in a static set shared by every Order in the process, and notifyChange fans out to the
 * registered listeners.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class Order {

    /**
     * Listeners are called in the order they were added; the list only grows.
     */
    private List<ChangeListener> mChangeListeners = new ArrayList<>();
    private FromAddress mFrom;
    private ToAddress mTo;
    private StopOver mStopOver;
    private String mId;
    private OrderTime mTime;
    private String mDriverPhone = null;
    private final OrderStatistics mStatistics;
    private final CrewInfo mCrewInfo;
    private OrderedCrewInfo mOrderedCrewInfo;
    private Context mContext;
    private OrderPart[] mParts = null;
    private OrderState mState;
    private boolean mHasAuthError = false;
    private boolean mUseBonus = false;
    private boolean mUseCard = false;
    private String mCommission;
    private boolean mUseCashless = false;
    private PaymentSettingsOrderPart mPaymentSettings;
    private FromAndToAddresses mFromAndTo;
    /**
     * Static and held in memory only, so membership is shared across all Order instances and is
     * gone when the process ends.
     */
    private static Set<String> finishedIds = new HashSet<>();
    private String mPaymentId = null;

    public Order(final Context context) {
        mContext = context;
        mFrom = new FromAddress(context, this);
        mTo = new ToAddress(context, this);
        mStopOver = new StopOver(context, this);
        mTime = new OrderTime(context, this);
        // OrderedCrewInfo reads useBonus and useCashless while it is being built; at this point
        // both still hold their false defaults.
        mOrderedCrewInfo = new OrderedCrewInfo(context, this);
        // OrderState takes mTime, so the time part has to be created before this line.
        mState = new OrderState(context, mTime);
        mCrewInfo = new CrewInfo(context, this);
        mStatistics = new OrderStatistics();
        mPaymentSettings = new PaymentSettingsOrderPart(context, this);
        SettingsProvider settingsProvider = new SettingsProvider(TaxiCallerApplication.getContext());
        String currentSystem = settingsProvider.getCurrentPaymentSystem();
        // Any stored system name other than the literal cash name turns card use on. The settings
        // are read through the application context, not the context passed in.
        setUseCard(!currentSystem.equals("cashPaymentSystem"));
    }

    public FromAddress getFrom() {
        return mFrom;
    }

    public ToAddress getTo() {
        return mTo;
    }

    public StopOver getStopOver() {
        return mStopOver;
    }

    public OrderTime getTime() {
        return mTime;
    }

    public CrewInfo getCrewInfo() { return mCrewInfo; }

    /**
     * Copies each field into the existing final CrewInfo rather than replacing it, so a reference
     * obtained earlier from getCrewInfo sees the new crew.
     */
    public void assignCrew(CrewInfo other) {
        mCrewInfo.setId(other.getId());
        mCrewInfo.setIsStraightDistance(other.isStraightDistance());
        mCrewInfo.setDistance(other.getDistance());
        mCrewInfo.setLatitude(other.getLatitude());
        mCrewInfo.setLongitude(other.getLongitude());
        mCrewInfo.getDriver().setName(other.getDriver().getName());
        mCrewInfo.getDriver().setPhone(other.getDriver().getPhone());
        mCrewInfo.getCar().setColor(other.getCar().getColor());
        mCrewInfo.getCar().setMark(other.getCar().getMark());
        mCrewInfo.getCar().setModel(other.getCar().getModel());
        mCrewInfo.getCar().setNumber(other.getCar().getNumber());
    }

    public OrderedCrewInfo getOrderedCrewInfo() { return mOrderedCrewInfo; }

    public OrderStatistics getStatistics() { return mStatistics; }

    @Override
    public String toString() {
        return getFrom().getTitle();
    }


    /**
     * The result is cached after the first call, so visibility of the from and to parts is checked
     * only once. If both are visible there are 5 parts, with a merged FromAndToAddresses first;
     * otherwise there are 6.
     */
    private void makeParts() {
        if (mParts != null)
            return;
        OrderPart[] common = new OrderPart[] {mFrom, mTo, mStopOver, mTime, mPaymentSettings, mOrderedCrewInfo};
        if (mFrom.isVisible() && mTo.isVisible()) {
            mFromAndTo = new FromAndToAddresses(mContext, this, mFrom, mTo);
            common = new OrderPart[] {mFromAndTo, mStopOver, mTime, mPaymentSettings, mOrderedCrewInfo};
        }
        mParts = common;
    }

    /**
     * The id is null until setId is called with a value.
     */
    public boolean isCreatedInTM() {
        return mId != null;
    }

    public int getPartCount() {
        makeParts();
        return mParts.length;
    }

    public OrderPart getPart(int index) {
        makeParts();
        return mParts[index];
    }

    public String getId() { return mId; }

    public void setId(String id) {
        mId = id;
    }

    public OrderState getState() {
        return mState;
    }

    public void setDriverPhone(String driverPhone) {
        // An empty phone is stored as null, so callers only need to check for null.
        if (driverPhone == null || driverPhone.length() == 0) {
            mDriverPhone = null;
        } else {
            mDriverPhone = driverPhone;
        }
    }

    public String getDriverPhone() {
        return mDriverPhone;
    }

    public void notifyChange() {
        // Adding a listener from inside onChange would make this for-each iterator throw
        // ConcurrentModificationException.
        for (ChangeListener listener: mChangeListeners)
            listener.onChange();
    }


    public void addChangeListener(ChangeListener listener) {
        mChangeListeners.add(listener);
    }

    /**
     * Rating lookups use mId as the key, so they only make sense once the order has an id.
     */
    public boolean isRated() {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        return settingsProvider.isOrderRated(mId);
    }

    public void setRated(boolean rated) {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        settingsProvider.setIsOrderRated(mId, rated);
    }

    public int getRating() {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        return settingsProvider.getOrderRating(mId);
    }

    public void setRating(int rating) {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        settingsProvider.setOrderRating(mId, rating);
    }

    /**
     * Order is pickup, then each stop, then destination; with two stops the list holds four
     * addresses.
     */
    public List<Address> getAddresses() {
        List<Address> addresses = new ArrayList<>();
        addresses.add(getFrom());
        addresses.addAll(getStopOver().getStops());
        addresses.add(getTo());
        return addresses;
    }

    public void setHasAuthError(boolean value) {
        mHasAuthError = value;
    }

    public boolean hasAuthError() {
        return mHasAuthError;
    }

    public boolean useBonus() {
        return mUseBonus;
    }

    /**
     * Sets only this order's flag; the boolean overload also passes the value on to the crew part.
     */
    public void setUseBonus() { mUseBonus = true; }

    /**
     * Also updates the crew part, which shows a bonus line in its summary when this flag is set.
     */
    public void setUseBonus(boolean useBonus) {
        mUseBonus = useBonus;
        mOrderedCrewInfo.setUseBonus(useBonus);
    }

    public boolean useCard() {
        return mUseCard;
    }

    public void setUseCard(boolean useCard) {
        mUseCard = useCard;
    }

    public String getCommissionForCurrentCard() {
        return mCommission;
    }

    public void setCommission(String commissionFromGate) {
        mCommission = commissionFromGate;
    }

    public boolean useCashless() {
        return mUseCashless;
    }

    /**
     * Passed on to the crew part in the same way as the bonus flag.
     */
    public void setUseCashless(boolean useCashless) {
        mUseCashless = useCashless;
        mOrderedCrewInfo.setUseCashless(useCashless);
    }

    /**
     * Orders without an id are ignored by all three finished-list methods.
     */
    public void addToFinishedList(){
        if (mId != null) finishedIds.add(mId);
    }

    public void removeFromFinishedList(){
        if (mId != null) finishedIds.remove(mId);
    }

    public boolean isInFinishedList(){
        return mId != null && finishedIds.contains(mId);
    }

    public interface ChangeListener {
        public void onChange();
    }
}
