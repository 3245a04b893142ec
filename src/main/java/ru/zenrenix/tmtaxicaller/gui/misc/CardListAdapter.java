// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.payment.Card;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface CardSelectListener {
        void onCardInfoClicked(Card card);

        void onCardSelected(Card card);
    }

    public void setData(List<Card> cards) {
    }

    public void setChosenId(String id) {
    }

    public void setCardSelectListener(CardSelectListener listener) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
