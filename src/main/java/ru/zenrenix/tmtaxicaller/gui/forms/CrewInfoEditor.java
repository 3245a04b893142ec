/*
 * Dialog for choosing the crew group and ticking requirements for an order. The constructor copies
 * the order's groups and the full requirement list, ticking those whose ids are active. Radio
 * buttons and check boxes edit only these copies. On OK, saveData copies the ticks back onto the
 * matching group (or the full list), updates the order's active requirements and refreshes the
 * new-order screen. Cancel drops the copies, leaving the order as it was.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderedCrewInfo;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;

/**
 * Chooses the crew group (when there are several) and the requirements of the order. The choices
 * are made on copies of the cached groups and requirements and reach the order only on OK.
 */
public class CrewInfoEditor extends DialogFragment {
    private final Order mOrder;
    private final OrderedCrewInfo mCrewInfo;

    private List<CrewCache.CrewGroup> mCrewGroups = new ArrayList<>();
    private List<CrewCache.Requirement> mAllRequirements = new ArrayList<>();
    /**
     * Index into mCrewGroups of the chosen group; -1 means none is chosen, and the flat
     * mAllRequirements list is edited instead.
     */
    private int mGroupIndex = -1;

    private LinearLayout mRequirementsLayout;

    public CrewInfoEditor(Order order) {
        mOrder = order;
        mCrewInfo = order.getOrderedCrewInfo();

        // These ids decide the starting tick of every copied requirement, in groups and in the
        // full list alike.
        List<Integer> activeIds = mCrewInfo.getActiveRequirementIds();
        for (CrewCache.CrewGroup group : mCrewInfo.getCrewGroups()) {
            CrewCache.CrewGroup copy = new CrewCache.CrewGroup(group);
            for (CrewCache.Requirement requirement : copy.getRequirements())
                requirement.setIsChecked(activeIds.contains(requirement.getId()));
            // mGroupIndex is set to the size before the add, which is the position this group's
            // copy is about to get.
            if (mCrewInfo.getCurrentCrewGroupId() != null && group.getId() == mCrewInfo.getCurrentCrewGroupId())
                mGroupIndex = mCrewGroups.size();
            mCrewGroups.add(copy);
        }
        // The full list is copied too, so ticks made with no group chosen also stay off the order
        // until OK.
        for (CrewCache.Requirement requirement : mCrewInfo.getAllRequirements())
            mAllRequirements.add(new CrewCache.Requirement(requirement.getId(), requirement.getName(),
                    activeIds.contains(requirement.getId())));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.crewInfoTitle)
                .customView(getCustomView(), true)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.buttonOK)
                .negativeText(R.string.buttonCancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        saveData();
                        ((TaxiCallerActivity) getActivity()).dismissDialog();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((TaxiCallerActivity) getActivity()).dismissDialog();
                    }
                })
                .build();
    }

    private View getCustomView() {
        View view = View.inflate(getActivity(), R.layout.dialog_crew_info, null);
        mRequirementsLayout = (LinearLayout) view.findViewById(R.id.requirementsLayout);

        // A single group is not a choice, so only its requirements are shown.
        RadioGroup groupsView = (RadioGroup) view.findViewById(R.id.crewGroups);
        // With one group or none the radio group is hidden, though its buttons are still added.
        groupsView.setVisibility(mCrewGroups.size() > 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < mCrewGroups.size(); i++) {
            RadioButton button = new RadioButton(getActivity());
            // Ids are position plus one and the change listener subtracts one, e.g. the second
            // group gets id 2 and maps back to index 1.
            button.setId(i + 1);
            button.setText(mCrewGroups.get(i).getName());
            groupsView.addView(button);
        }
        // The stored group is checked before the listener is set, so this does not trigger
        // showRequirements; that runs once, explicitly, below.
        if (mGroupIndex != -1)
            groupsView.check(mGroupIndex + 1);
        groupsView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching groups rebuilds the check boxes from that group's copy; ticks made in
                // another group stay on its copy but only the chosen one is saved.
                mGroupIndex = checkedId - 1;
                showRequirements();
            }
        });

        showRequirements();
        return view;
    }

    private List<CrewCache.Requirement> getRequirements() {
        // The same rule decides both which list is shown and which list is saved.
        return mGroupIndex != -1 ? mCrewGroups.get(mGroupIndex).getRequirements() : mAllRequirements;
    }

    private void showRequirements() {
        // Old boxes are removed so switching groups does not stack lists.
        mRequirementsLayout.removeAllViews();
        for (final CrewCache.Requirement requirement : getRequirements()) {
            CheckBox box = new CheckBox(getActivity());
            box.setText(requirement.getName());
            box.setChecked(requirement.isChecked());
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes only to the copy; the order sees it in saveData.
                    requirement.setIsChecked(isChecked);
                }
            });
            mRequirementsLayout.addView(box);
        }
    }

    /**
     * Marks the chosen requirements on the order's own group (or on all requirements when there
     * are no groups) and lets the order collect them.
     */
    private void saveData() {
        // Ticked ids are collected from the list on screen, then matched by id onto the order's
        // own objects.
        List<Integer> checkedIds = new ArrayList<>();
        for (CrewCache.Requirement requirement : getRequirements())
            if (requirement.isChecked())
                checkedIds.add(requirement.getId());

        List<CrewCache.Requirement> orderRequirements = mCrewInfo.getAllRequirements();
        if (mGroupIndex != -1) {
            mCrewInfo.setCurrentGroupId(mCrewGroups.get(mGroupIndex).getId());
            // The order's group is found by the same index, which works because the constructor
            // copied groups in the order getCrewGroups returns them.
            orderRequirements = mCrewInfo.getCrewGroups().get(mGroupIndex).getRequirements();
        }
        for (CrewCache.Requirement requirement : orderRequirements)
            requirement.setIsChecked(checkedIds.contains(requirement.getId()));
        // Ticks alone are not enough; the order's active requirement list is rebuilt from them
        // here.
        mCrewInfo.updateActiveRequirements();

        NewOrderInfoActivity activity = (NewOrderInfoActivity) getActivity();
        activity.getOrderFragment().refreshView();
        activity.scrollTo(mCrewInfo);
        // Notifying last lets change listeners such as the cost estimate see the saved
        // requirements.
        mOrder.notifyChange();
    }
}
