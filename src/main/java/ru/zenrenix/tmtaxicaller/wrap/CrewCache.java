/*
 * Lazy singleton holding crew groups, crew services (requirements), the groups each service
 * applies to, and bonus state for orders. The constructor builds the maps from JSON saved in
 * SettingsProvider. refresh requests fresh lists through ApiWrapper, replaces the maps, saves the
 * raw JSON back and updates the bonus fields from BalanceProvider. The public getters build
 * CrewGroup and Requirement objects by joining the three maps.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrewCache {
    private volatile static CrewCache mInstance;

    /**
     * The context from the first call is kept for the cache's lifetime; contexts passed later are
     * ignored.
     */
    public static CrewCache instance(Context context) {
        if (mInstance == null) {
            synchronized (CrewCache.class) {
                if (mInstance == null) {
                    mInstance = new CrewCache(context);
                }
            }
        }

        return mInstance;
    }

    private Context mContext;
    
    /**
     * These maps are replaced whole and not changed once built; volatile makes each new map
     * visible to reader threads.
     */
    private volatile Map<Integer, String> mCrewGroups;
    private volatile Map<Integer, String> mCrewServices;
    /**
     * Key is a service id; value is the ids of the groups the service applies to.
     */
    private volatile Map<Integer, List<Integer>> mGroupsForServices;
    
    private volatile boolean mUseBonus = false;
    /**
     * These bonus fields change only in updateBalance's callback, so they stay false or zero until
     * the first balance result.
     */
    private boolean mHasBonus = false;
    private double mBonusValue = 0;
    private boolean mLimitBonus = false;
    private double mBonusLimitValue = 0;
    
    private CrewCache(Context context){
        mContext = context;
        load();
    }
            
    private void load(){
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        
        JSONArray crewGroups = settingsProvider.getCrewGroups();
        // Missing saved data gives an empty map, and the visibility checks then report the section
        // hidden.
        mCrewGroups = crewGroups != null ? loadFromJson(crewGroups) : new LinkedHashMap<Integer, String>();
        
        JSONArray crewServices = settingsProvider.getCrewServices();

        mCrewServices = crewServices != null ? loadFromJson(crewServices) : new LinkedHashMap<Integer, String>();
        // Must run after mCrewGroups is set, because a service without "crew_groups" defaults to
        // every group id loaded so far.
        mGroupsForServices = crewServices != null ? loadGroupsForServicesFromJson(crewServices) : new LinkedHashMap<Integer, List<Integer>>();
        
        mUseBonus = settingsProvider.useBonus();
    }
    
    public void refresh(){
        ApiWrapper.getCrewGroups(mContext, new ApiWrapper.GetCrewDataListener() {
            @Override
            public void onResult(JSONArray items) {
                // The two requests are independent; if the services reply arrives first, a service
                // without "crew_groups" gets the previous group ids.
                mCrewGroups = loadFromJson(items);
                SettingsProvider settingsProvider = new SettingsProvider(mContext);
                settingsProvider.setCrewGroups(items);
            }
        });

        ApiWrapper.getCrewServices(mContext, new ApiWrapper.GetCrewDataListener() {
            @Override
            public void onResult(JSONArray items) {
                mCrewServices = loadFromJson(items);
                mGroupsForServices = loadGroupsForServicesFromJson(items);
                SettingsProvider settingsProvider = new SettingsProvider(mContext);
                settingsProvider.setCrewServices(items);
            }
        });

        // Refreshes the bonus fields with no listener, through BalanceProvider.getInfo, which
        // fetches asynchronously.
        updateBalance(null);
    }
    
    public void updateBalance(final ApiWrapper.SimpleListener listener){
        BalanceProvider.instance().getInfo(mContext, new ApiWrapper.BalanceInfoListener() {
            @Override
            public void onResult(BalanceProvider.BalanceInfo balanceInfo) {
                if (balanceInfo != null) {
                    BalanceProvider.BalanceInfo.Bonus bonus = balanceInfo.getBonus();
                    // True only when bonus is turned on and the value passes the start threshold.
                    mHasBonus = bonus.canUseForOrder();
                    mBonusValue = bonus.getValue();
                    mLimitBonus = bonus.useMaximumForOrder();
                    mBonusLimitValue = bonus.getMaximumForOrder();
                }
                else {
                    mHasBonus = false;
                    mBonusValue = 0;
                    mLimitBonus = false;
                    mBonusLimitValue = 0;
                }
                if (listener != null) {
                    listener.onResult();
                }
            }
        });
    }

    /**
     * Reads "id" and "name" from each object. At the first malformed item parsing stops, and the
     * items before it are kept. For a duplicate id the later name wins but keeps the first id's
     * place in the order.
     */
    private Map<Integer, String> loadFromJson(JSONArray items){
        Map<Integer, String> result = new LinkedHashMap<Integer, String>();

        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                result.put(item.getInt("id"), item.getString("name"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private Map<Integer,List<Integer>> loadGroupsForServicesFromJson(JSONArray items){
        Map<Integer, List<Integer>> result = new LinkedHashMap<Integer, List<Integer>>();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                List<Integer> groupIds;
                JSONArray groups = item.optJSONArray("crew_groups");

                if (groups != null) groupIds = convertToIntegerList(item.optJSONArray("crew_groups"));
                else groupIds = new ArrayList<Integer>(mCrewGroups.keySet());

                result.put(item.getInt("id"), groupIds);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A non-integer entry throws, which ends the caller's loop at that service.
     */
    private List<Integer> convertToIntegerList(JSONArray items) throws JSONException {
        List<Integer> result = new ArrayList<Integer>();
        
        for (int i = 0; i < items.length(); i++) {
            result.add(items.getInt(i));
        }
        
        return result;
    }

    private Map<Integer, String> internalGetCrewGroups(){
        return mCrewGroups;
    }

    private Map<Integer, String> internalGetCrewServices(){
        return mCrewServices;
    }

    private Map<Integer, List<Integer>> internalGetGroupsForServices(){
        return mGroupsForServices;
    }

    //region public methods

    public boolean crewGroupsVisible(){
        // Visible only when at least one group is loaded.
        return mCrewGroups != null && mCrewGroups.size() != 0;
    }

    public boolean crewSettingsVisible(){
        return mCrewServices != null && mCrewServices.size() != 0;
    }

    public boolean isAllHidden() {
        return !crewGroupsVisible() && !crewSettingsVisible();
    }

    /**
     * One CrewGroup per group in map order, each listing the services whose group list holds its
     * id: services {5:[1,2], 6:[2]} give group 1 [5] and group 2 [5,6].
     */
    public List<CrewGroup> getCrewGroups(){
        List<CrewGroup> result = new ArrayList<CrewGroup>();
        for(Map.Entry<Integer, String> groups : internalGetCrewGroups().entrySet()) {
            result.add(new CrewGroup(groups.getKey(), groups.getValue(), getGroupRequirements(groups.getKey())));
        }

        return result;
    }

    private List<Requirement> getGroupRequirements(Integer groupId){
        List<Requirement> result = new ArrayList<Requirement>();
        for(Map.Entry<Integer, List<Integer>> groupsForService : internalGetGroupsForServices().entrySet()) {
            if (groupsForService.getValue().contains(groupId)) {
                result.add(new Requirement(groupsForService.getKey(),  internalGetCrewServices().get(groupsForService.getKey())));
            }
        }

        return result;
    }

    public String getRequirementName(Integer requirementId){
        return internalGetCrewServices().get(requirementId);
    }

    public boolean useBonus(){
        return mUseBonus;
    }

    public boolean hasBonus(){
        return mHasBonus;
    }

    /**
     * Also saved to settings, so the next load restores the same value.
     */
    public void setUseBonus(boolean value){
        mUseBonus = value;

        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        settingsProvider.setUseBonus(value);
    }

    public double getBonusValue(){
        // With a bonus of 300 and a limit of 200 turned on it returns 200; with the limit off,
        // 300; without a usable bonus, 0.
        return hasBonus() ? (mLimitBonus ? Math.min(mBonusLimitValue, mBonusValue) : mBonusValue) : 0;
    }


    /**
     * Every requirement comes back unchecked, in service order.
     */
    public List<Requirement> getAllRequirements() {
        List<Requirement> result = new ArrayList<Requirement>();
        for(Map.Entry<Integer, String> item : mCrewServices.entrySet()) {
            result.add(new Requirement(item.getKey(),  item.getValue()));
        }

        return result;
    }

    /**
     * Carries a mutable checked flag; the copy constructor gives an independent object for
     * editing.
     */
    public static class Requirement{
        private int mRequirementId;
        private String mName;
        private boolean mIsChecked;

        public Requirement(int id, String name, boolean isChecked) {
            mRequirementId = id;
            mIsChecked = isChecked;
            mName = name;
        }

        public Requirement(int id, String name) {
            this(id, name, false);
        }

        public Requirement(Requirement requirement) {
            mRequirementId = requirement.getId();
            mIsChecked = requirement.isChecked();
            mName = requirement.getName();
        }

        public boolean isChecked() {
            return mIsChecked;
        }

        public void setIsChecked(boolean isChecked) {
            mIsChecked = isChecked;
        }

        public int getId() {
            return mRequirementId;
        }

        public String getName() {
            return mName;
        }
    }

    public static class CrewGroup{

        private int mCrewGroupId;
        private List<Requirement> mRequirements;
        private String mName;

        public CrewGroup(int crewGroupId, String name, List<Requirement> requirements) {
            mCrewGroupId = crewGroupId;
            mRequirements = requirements;
            mName = name;
        }

        /**
         * Copies each Requirement, so changing the checked flags on the copy leaves the source
         * group unchanged.
         */
        public CrewGroup(CrewGroup crewGroup) {
            mCrewGroupId = crewGroup.getId();
            mName = crewGroup.getName();

            mRequirements = new ArrayList<Requirement>();
            for (Requirement req : crewGroup.getRequirements()) {
                mRequirements.add(new Requirement(req));
            }
        }

        public int getId() {
            return mCrewGroupId;
        }

        public List<Requirement> getRequirements() {
            return mRequirements;
        }

        public String getName() {
            return mName;
        }
    }

    //endregion
}
