/*
 * Holds the crew group and requirement choices for an order. At construction it loads the groups
 * and the full requirement list from CrewCache and selects the first group, if one exists. Active
 * requirement ids are taken from the checked flags of the cached requirement objects, and toString
 * turns them into requirement names. Visibility rules differ by mode. The bonus and cashless flags
 * forwarded by Order add lines to the Group-mode summary, and in Card mode a click opens
 * CrewInfoEditor.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.CrewInfoEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;

public class OrderedCrewInfo extends OrderPart {

    /**
     * The setter stores the list it is given; updateActiveRequirements replaces it with a new
     * list.
     */
    private List<Integer> mActiveRequirementIds = new ArrayList<>();

    private List<CrewCache.Requirement> mAllRequirements;
    private List<CrewCache.CrewGroup> mCrewGroups;

    private boolean mGroupsAdded = false;
    private boolean mServicesAdded = false;
    private int mServicesCount = 0;

    /**
     * An index of -1 means no group is selected; mCurrentGroupId holds the matching id, or null.
     */
    private int mCurrentGroupIndex = -1;
    private Integer mCurrentGroupId = null;
    private boolean mUseBonus = false;
    /**
     * These flags come from the order and are updated through setUseBonus and setUseCashless.
     */
    private boolean showUseBonuses;
    private boolean showUseCashless;

    @SuppressLint("UseSparseArrays")
    public OrderedCrewInfo(Context context, Order order) {
        super(context, order);
        setup();
    }

    @Override
    public String getTitle() {
        return mContext.getString(hasValue() ? R.string.crewInfoTitle : R.string.emptyCrewInfoTitle);
    }

    @Override
    public boolean hasSummary() {
        return true;
    }

    public Integer getCurrentCrewGroupId() {
        return mCurrentGroupId;
    }

    public void setActiveRequirementsIds(List<Integer> requirements) {
        mActiveRequirementIds = requirements;
    }

    public List<Integer> getActiveRequirementIds() {
        return mActiveRequirementIds;
    }

    /**
     * Reads isChecked on the CrewCache requirement objects, so the result reflects whatever last
     * toggled them. With a group selected only that group's requirements count; otherwise all
     * requirements do.
     */
    public void updateActiveRequirements() {
        List<Integer> result = new ArrayList<>();
        if (mCurrentGroupIndex != -1) {
            List<CrewCache.Requirement> items = mCrewGroups.get(mCurrentGroupIndex).getRequirements();
            for (CrewCache.Requirement requirement : items)
                if (requirement.isChecked())
                    result.add(requirement.getId());
        } else {
            for (CrewCache.Requirement requirement : mAllRequirements)
                if (requirement.isChecked())
                    result.add(requirement.getId());
        }
        mActiveRequirementIds = result;
    }

    @Override
    public boolean isVisible() {
        switch (mMode) {
            case Card: {
                // One group with no requirements hides the part. Two groups show it. No groups but
                // a non-empty requirement list also shows it, because the second clause only
                // applies when there is exactly one group.
                return mGroupsAdded && mServicesAdded
                                && (mCrewGroups.size() > 1 || hasRequirements())
                                && (mCrewGroups.size() != 1 || mCrewGroups.get(0).getRequirements().size() != 0);
            }
            case Group: {
                OrderState state = this.mOrder.getState();

                // True only while the order is in process and not in the calc_completed state.
                boolean showGroup = state.isInProcess() && !state.getCode().equals("calc_completed");

                // Crew content is shown under the same in-process condition, and the bonus or
                // cashless flags can also make the part visible on their own.
                return (mGroupsAdded && mServicesAdded &&
                        state.isInProcess() && !state.getCode().equals("calc_completed") &&
                        (mCrewGroups.size() > 0 || hasRequirements())
                        && (mCrewGroups.size() <= 1 || mCrewGroups.get(0).getRequirements().size() != 0))
                        || (showUseBonuses && showGroup) || (showUseCashless && showGroup);

            }
            default: {
                // Card mode is handled above, so here the ternary takes its second branch: a
                // single group must have at least one requirement.
                return mGroupsAdded && mServicesAdded
                        && mCrewGroups.size() > 0
                        && (mCrewGroups.size() > 1 || (mMode == Mode.Card ? hasRequirements() : mCrewGroups.get(0).getRequirements().size() > 0));
            }
        }
    }

    private boolean hasRequirements() {
        for (CrewCache.CrewGroup crewGroup : mCrewGroups) {
            if (crewGroup.getRequirements().size() > 0) return true;
        }

        // Reached only when no group has requirements, so the full list decides.
        return mAllRequirements.size() > 0;
    }

    private void setup() {

        // Both lists come from the CrewCache instance and are kept as the returned references.
        mCrewGroups = CrewCache.instance(mContext).getCrewGroups();
        mAllRequirements = CrewCache.instance(mContext).getAllRequirements();
        mCurrentGroupIndex = mCrewGroups.size() > 0 ? 0 : -1;
        mCurrentGroupId = mCurrentGroupIndex != -1 ? mCrewGroups.get(mCurrentGroupIndex).getId() : null;
        mGroupsAdded = true;
        mServicesAdded = true;
        // Order builds this part before changing its own flags, so these start with the order's
        // current values and later follow the setters.
        showUseBonuses = mOrder.useBonus();
        showUseCashless = mOrder.useCashless();
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_settings;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    public String toString() {
        String currentGroup = null;
        // The group name is shown only when there is more than one group to choose from.
        if (mCrewGroups.size() > 1) {
            currentGroup = mCrewGroups.get(mCurrentGroupIndex).getName();
        }
        StringUtils.Builder strings = new StringUtils.Builder()
            .addLineIfNotEmpty(currentGroup);

        if (mUseBonus && mHasBonus) {
            strings.addLineIfNotEmpty(mContext.getString(R.string.useBonus));
        }
        for (Integer requirementId: mActiveRequirementIds) {
            // Each id is turned into a display name through CrewCache.
            strings.addLineIfNotEmpty(CrewCache.instance(mContext).getRequirementName(requirementId));
        }
        if (mMode == Mode.Group) {
            if (showUseBonuses) {
                strings.addLineIfNotEmpty(mContext.getString(R.string.useBonus));
            }
            if (showUseCashless) {
                strings.addLineIfNotEmpty(mContext.getString(R.string.useCashless));
            }
        }
        return strings.build();
    }

    public List<CrewCache.CrewGroup> getCrewGroups() {
        return mCrewGroups;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);
        setupEditorOpen(view);
    }

    private void setupEditorOpen(View view) {
        // Only Card mode opens the editor; other modes get no click handler here.
        if (mMode != Mode.Card)
            return;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YandexMetricaWrapper.orderDetailsRequirementsChangedEvent();
                ((TaxiCallerActivity)mContext).showDialog(new CrewInfoEditor(mOrder));
            }
        });
    }

    public void setCurrentGroupId(int currentGroupId) {
        int index = 0;
        // Checks every group, so if ids repeat the last match wins. If nothing matches, the
        // previous index stays while mCurrentGroupId still takes the new id.
        for (CrewCache.CrewGroup group : mCrewGroups) {
            if (group.getId() == currentGroupId)
                mCurrentGroupIndex = index;
            index++;
        }

        if (mCurrentGroupIndex == mCrewGroups.size()) mCurrentGroupIndex = -1;
        mCurrentGroupId = currentGroupId;
    }

    public List<CrewCache.Requirement> getAllRequirements() {
        return mAllRequirements;
    }
    private boolean mHasBonus = false;

    public void setUseBonus(boolean useBonus) {
        // Changes only the summary flag; mUseBonus is not touched.
        showUseBonuses = useBonus;
    }

    public void setUseCashless(boolean useCashless) {
        showUseCashless = useCashless;
    }
}
