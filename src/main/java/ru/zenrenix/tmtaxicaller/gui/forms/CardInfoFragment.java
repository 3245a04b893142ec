// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;

import ru.zenrenix.tmtaxicaller.domain.payment.Card;

public class CardInfoFragment extends TaxoPhoneFragment {

    public interface CardInfoFragmentListener {
        void onCardDeleteButtonClicked(String paymentSystemId);
    }

    public static Fragment newInstance(Card card) {
        return null;
    }
}
