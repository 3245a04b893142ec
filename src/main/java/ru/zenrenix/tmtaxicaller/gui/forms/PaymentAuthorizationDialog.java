/*
 * Asks the user for a code for one payment and hands the code, together with the payment id, to
 * the host activity. The id travels through the fragment arguments set in newInstance and is read
 * back in onCreate, so it is present whenever the dialog is built. The host must implement the
 * listener interface, which onAttach checks. OK passes the id and the entered text. Cancel, Back
 * and a tap outside the dialog each report cancellation with the same id.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;

public class PaymentAuthorizationDialog extends DialogFragment
{
    /**
     * paymentId in both callbacks is the id that was given to newInstance.
     */
    public interface PaymentAuthorizationDialogFragmentListener
    {
        public void onPaymentAuthorizationDialogOk(String paymentId, String code);
        public void onPaymentAuthorizationDialogCancel(String paymentId);
    }


    private View rootView;
    private AppCompatEditText codeEdit;
    private String paymentId;

    private PaymentAuthorizationDialogFragmentListener presenter;

    /**
     * Bundle key under which newInstance stores the payment id and onCreate reads it.
     */
    private static final String PAYMENT_ID = "payment_id";

    /**
     * Create the dialog through this factory: the id goes into the arguments bundle, which the
     * framework keeps when it recreates the fragment. A plain constructor would leave paymentId
     * null.
     */
    public static PaymentAuthorizationDialog newInstance(String paymentId)
    {
        PaymentAuthorizationDialog dialogFragment = new PaymentAuthorizationDialog();
        Bundle args = new Bundle();
        args.putString(PAYMENT_ID, paymentId);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments, paymentId stays null and is passed to the host as null.
        if (getArguments() != null)
            paymentId = getArguments().getString(PAYMENT_ID);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof PaymentAuthorizationDialogFragmentListener)
            presenter = (PaymentAuthorizationDialogFragmentListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement PaymentAuthorizationDialogFragmentListener");
    }

    /**
     * Same check as the Context overload; the platform may call either one, and each stores the
     * host.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof PaymentAuthorizationDialogFragmentListener)
            presenter = (PaymentAuthorizationDialogFragmentListener) activity;
        else
            throw new RuntimeException(activity.toString() + " must implement PaymentAuthorizationDialogFragmentListener");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // codeEdit is bound here, before the callbacks are created, because onPositive reads its
        // text.
        rootView = this.getCustomView();
        codeEdit = (AppCompatEditText) rootView.findViewById(R.id.codeEdit);

        return new MaterialDialog.Builder(getActivity())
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
                        // The text is passed unchanged, so an empty code reaches the host as an
                        // empty string; no check is made here.
                        presenter.onPaymentAuthorizationDialogOk(paymentId, codeEdit.getText().toString());
                        dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog)
                    {
                        // dismiss() does not go through onCancel, so this call is the only report
                        // for the Cancel button.
                        presenter.onPaymentAuthorizationDialogCancel(paymentId);
                        dismiss();
                    }
                })
                .build();
    }

    /**
     * Back or a tap outside the dialog abandons the payment as Cancel does.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        presenter.onPaymentAuthorizationDialogCancel(paymentId);
    }

    /**
     * Lazy inflation: the layout is inflated once and rootView is reused afterwards.
     */
    private View getCustomView()
    {
        if (rootView == null)
            rootView = View.inflate(getActivity(), R.layout.dialog_card_authorization, null);
        return rootView;
    }
}
