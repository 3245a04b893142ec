/*
 * Shows a confirmation dialog that holds an agreement link and a checkbox, and keeps its OK button
 * disabled until the box is checked. The host activity must implement the listener interface,
 * which onAttach checks and stores. onCreateDialog inflates the custom view, builds the
 * MaterialDialog and then ties the positive button's enabled state to the checkbox. Tapping the
 * link asks the host to show the agreement without closing the dialog. OK notifies the host and
 * dismisses, while Cancel only dismisses.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class PaymentAgreementDialogFragment extends DialogFragment
{
    /**
     * Callbacks the host activity must provide: OK after the user has accepted, and a request to
     * display the agreement text.
     */
    public interface PaymentAgreementDialogFragmentListener
    {
        public void onPaymentAgreementDialogOk();
        public void onPaymentAgreementDialogShowAgreement();
    }


    private View rootView;
    private TextView agreementHyperLink;
    private AppCompatCheckBox checkBox;
    private MaterialDialog dialog;
    private View positiveButton;

    /**
     * Host cast from the attaching context; the button and link handlers call it without a null
     * check.
     */
    private PaymentAgreementDialogFragmentListener presenter;


    /**
     * This overload and the Activity one below do the same check and cast, so the presenter is set
     * whichever one the platform calls. A host that lacks the interface fails here, at attach,
     * rather than at the first click.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof PaymentAgreementDialogFragmentListener)
            presenter = (PaymentAgreementDialogFragmentListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement PaymentAgreementDialogFragmentListener");
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof PaymentAgreementDialogFragmentListener)
            presenter = (PaymentAgreementDialogFragmentListener) activity;
        else
            throw new RuntimeException(activity.toString() + " must implement PaymentAgreementDialogFragmentListener");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // getCustomView inflates only while rootView is null, so a second onCreateDialog on the
        // same instance reuses the already inflated view.
        rootView = getCustomView();
        agreementHyperLink = (TextView) rootView.findViewById(R.id.agreementHyperLink);
        checkBox = (AppCompatCheckBox) rootView.findViewById(R.id.agreementCheckBox);
        // The link label comes from Customization at runtime, so it is not fixed by the layout.
        agreementHyperLink.setText(Customization.getAgreementName());

        dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.confirmationTitle)
                .customView(rootView, false)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.buttonOK)
                .negativeText(R.string.buttonCancel)
                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        // The host is told before dismiss(), so it reacts while the fragment is
                        // still attached.
                        presenter.onPaymentAgreementDialogOk();
                        dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog)
                    {
                        // Cancel closes the dialog without calling the host, so declining the
                        // agreement has no callback.
                        dismiss();
                    }
                })
                .build();

        // The action button exists only after build(), so it can be fetched and disabled only at
        // this point. Disabling it now means OK cannot be pressed until the checkbox fires a
        // change.
        positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
        setPositiveButtonEnabled(false);

        agreementHyperLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog stays open, so the user can return to the checkbox after reading the
                // agreement.
                presenter.onPaymentAgreementDialogShowAgreement();
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each toggle mirrors the checked state, so unchecking the box disables OK again.
                setPositiveButtonEnabled(isChecked);
            }
        });

        return dialog;
    }

    /**
     * Both flags are set, so the button neither looks active nor reacts to taps while it is
     * disabled.
     */
    private void setPositiveButtonEnabled(boolean enabled)
    {
        positiveButton.setEnabled(enabled);
        positiveButton.setClickable(enabled);
    }

    private View getCustomView()
    {
        if (rootView == null)
            rootView = View.inflate(getActivity(), R.layout.dialog_card_agreement, null);
        return rootView;
    }
}
