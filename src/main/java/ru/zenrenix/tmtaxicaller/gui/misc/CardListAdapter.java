/*
 * Binds a list of cards to recycled rows and tracks the chosen card by its id string. setData and
 * setChosenId both rebind every row, so the checked mark moves when either changes. A row tap
 * records the choice before telling the listener. The info button only calls the listener.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * Rows of the saved cards: brand icon, masked number, a mark on the chosen card and an info
 * button. Tapping a row chooses its card.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {

    public interface CardSelectListener {
        void onCardInfoClicked(Card card);

        void onCardSelected(Card card);
    }

    /**
     * Looks up the row's views once, so that rebinding a reused row needs no findViewById.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        final RadioButton mRadioButton;
        final ImageView mIcon;
        final TextView mNumber;
        final View mInfoButton;

        CardViewHolder(View itemView) {
            super(itemView);
            mRadioButton = (RadioButton) itemView.findViewById(R.id.cardRadioButton);
            mIcon = (ImageView) itemView.findViewById(R.id.cardIcon);
            mNumber = (TextView) itemView.findViewById(R.id.cardNumber);
            mInfoButton = itemView.findViewById(R.id.cardInfoButton);
        }
    }

    /**
     * Starts as an empty list, so the adapter shows zero rows until setData is called.
     */
    private List<Card> mCards = new ArrayList<>();
    /**
     * While this is null, no row is checked, because getId().equals(null) returns false.
     */
    private String mChosenId;
    private CardSelectListener mListener;

    /**
     * Stores the given list reference itself and redraws every row.
     */
    public void setData(List<Card> cards) {
        mCards = cards;
        notifyDataSetChanged();
    }

    /**
     * A full rebind is needed so that the previously checked row loses its mark.
     */
    public void setChosenId(String id) {
        mChosenId = id;
        notifyDataSetChanged();
    }

    public void setCardSelectListener(CardSelectListener listener) {
        mListener = listener;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card, parent, false));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // Captured as final because the click listeners below refer to this card.
        final Card card = mCards.get(position);
        ViewUtils.setImageViewWithBrand(holder.mIcon, card.getBrand());
        holder.mNumber.setText(card.getNumber());
        // For example, with mChosenId "B" and card ids "A" and "B", only the second row's radio
        // button is checked.
        holder.mRadioButton.setChecked(card.getId().equals(mChosenId));
        // The radio button does not consume touches, so a tap anywhere on the row reaches the row
        // listener and selection goes through setChosenId.
        holder.mRadioButton.setClickable(false);
        // The listener is replaced on every bind, because a recycled holder would otherwise still
        // point at its previous card.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updated before the listener runs, so the list already shows the new choice when
                // the listener reacts.
                setChosenId(card.getId());
                if (mListener != null) {
                    mListener.onCardSelected(card);
                }
            }
        });
        // Only notifies the listener and leaves the chosen card unchanged.
        holder.mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCardInfoClicked(card);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }
}
