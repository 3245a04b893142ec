/*
 * A dialog fragment that asks for a confirmation code for a card authorization and reports the
 * answer to its host activity. newInstance puts the authorization id in the fragment arguments,
 * and onCreate reads it back. onAttach requires the host to implement the listener interface, and
 * stores the host as presenter. OK passes the id together with the typed code, Cancel reports the
 * cancellation, and both then dismiss the dialog.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;

public class CardAuthorizationDialog extends DialogFragment {
    /**
     * The arguments key under which newInstance stores the id and onCreate reads it.
     */
    private static final String AUTHORIZATION_ID = "authorization_id";

    private View rootView;
    private AppCompatEditText codeEdit;

    public interface CardAuthorizationDialogFragmentListener {
        void onCardAuthorizationDialogOk(String authorizationId, String code);

        void onCardAuthorizationDialogCancel();
    }

    private CardAuthorizationDialogFragmentListener presenter;

    public static CardAuthorizationDialog newInstance(String authorizationId) {
        CardAuthorizationDialog dialogFragment = new CardAuthorizationDialog();
        Bundle bundle = new Bundle();
        bundle.putString(AUTHORIZATION_ID, authorizationId);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Stays null if the fragment was created without arguments, that is, not through newInstance.
     */
    private String authorizationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            authorizationId = getArguments().getString(AUTHORIZATION_ID);
        }
    }

    @Override
    public void onAttach(Context context) {
        // On newer platform versions, super.onAttach(Context) also calls onAttach(Activity), so
        // the listener check can run twice. On older versions only the Activity overload is
        // called, which is why both overloads are kept.
        super.onAttach(context);
        if (context instanceof CardAuthorizationDialogFragmentListener) {
            presenter = (CardAuthorizationDialogFragmentListener) context;
        } else {
            // Failing at attach time exposes a host without the interface right away, instead of
            // at the first button press.
            throw new RuntimeException(context.toString()
                + " must implement CardAuthorizationDialogFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CardAuthorizationDialogFragmentListener) {
            presenter = (CardAuthorizationDialogFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                + " must implement CardAuthorizationDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // rootView comes from getCustomView, which reuses an already inflated view. The layout
        // must contain codeEdit, or the next call on it throws.
        rootView = getCustomView();
        codeEdit = (AppCompatEditText) rootView.findViewById(R.id.codeEdit);

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.confirmationTitle)
                .customView(rootView, false)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.buttonOK)
                .negativeText(R.string.buttonCancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The code is passed exactly as typed, possibly empty, and is not
                        // validated here.
                        presenter.onCardAuthorizationDialogOk(authorizationId, codeEdit.getText().toString());
                        dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        presenter.onCardAuthorizationDialogCancel();
                        dismiss();
                    }
                })
                .build();
    }

    private View getCustomView() {
        // Inflates the layout at most once per fragment instance; later calls return the same
        // view.
        if (rootView == null) {
            rootView = View.inflate(getActivity(), R.layout.dialog_card_authorization, null);
        }

        return rootView;
    }
}
