/*
 * Collects a new card's fields in four text edits and hands them to the hosting activity through a
 * listener interface; the fragment itself neither checks nor sends them. The host calls
 * returnCardParameters when the user continues. It can call isDataAvailable to learn whether
 * anything was typed.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Form for a new card: number, cardholder, expiry (MM/YY) and CVV. The host's Continue asks for
 * the data with returnCardParameters.
 */
public class AddCardFragment extends TaxoPhoneFragment {

    public interface AddCardFragmentInteractionListener {
        void onAddCard(String number, String owner, String expDate, String cvv);
    }

    private AddCardFragmentInteractionListener mListener;
    private EditText mNumberEdit;
    private EditText mOwnerEdit;
    private EditText mExpiryEdit;
    private EditText mCvvEdit;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails here with a
        // ClassCastException when the fragment attaches.
        mListener = (AddCardFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_card, container, false);
        mNumberEdit = (EditText) view.findViewById(R.id.cardNumberEdit);
        mOwnerEdit = (EditText) view.findViewById(R.id.cardOwnerEdit);
        mExpiryEdit = (EditText) view.findViewById(R.id.cardExpiryEdit);
        mCvvEdit = (EditText) view.findViewById(R.id.cardCvvEdit);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle(R.string.newCardTitle);
    }

    /**
     * Hands the card to the listener as typed, the number without spaces.
     */
    public void returnCardParameters() {
        // Whitespace is stripped from the number only, so "1234 5678" becomes "12345678"; the
        // other fields pass unchanged. The edits exist only after onCreateView has run, so this
        // must not be called before the view is built.
        mListener.onAddCard(mNumberEdit.getText().toString().replaceAll("\\s", ""), mOwnerEdit.getText().toString(),
                mExpiryEdit.getText().toString(), mCvvEdit.getText().toString());
    }

    public boolean isDataAvailable() {
        // True when any one field has text, for example when only the CVV has been typed.
        return mNumberEdit.length() > 0 || mOwnerEdit.length() > 0 || mExpiryEdit.length() > 0 || mCvvEdit.length() > 0;
    }
}
