/*
 * Shows one saved card, passed in through the fragment's arguments, as its brand icon and masked
 * number, and forwards a delete click to the hosting activity. The card is Serializable, so it can
 * travel in the arguments Bundle and be read back in onCreateView.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * Details of a saved card with a button that asks the host to delete it.
 */
public class CardInfoFragment extends TaxoPhoneFragment {
    private static final String CARD_ARGUMENT = "card";

    public interface CardInfoFragmentListener {
        void onCardDeleteButtonClicked(String paymentSystemId);
    }

    /**
     * Use this factory rather than the constructor, because onCreateView reads the card from the
     * arguments and fails without them.
     */
    public static Fragment newInstance(Card card) {
        final CardInfoFragment fragment = new CardInfoFragment();
        final Bundle args = new Bundle();
        args.putSerializable(CARD_ARGUMENT, card);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Card card = (Card) getArguments().getSerializable(CARD_ARGUMENT);
        final View view = inflater.inflate(R.layout.fragment_card_info, container, false);
        ViewUtils.setImageViewWithBrand((ImageView) view.findViewById(R.id.cardIcon), card.getBrand());
        ((TextView) view.findViewById(R.id.cardNumber)).setText(card.getNumber());
        // The host activity must implement CardInfoFragmentListener. The click passes the card's
        // id, which is what the app stores as its payment system.
        view.findViewById(R.id.deleteCardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardInfoFragmentListener) getActivity()).onCardDeleteButtonClicked(card.getId());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle(R.string.cardInfoTitle);
    }
}
