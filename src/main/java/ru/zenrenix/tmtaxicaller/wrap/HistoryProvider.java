// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

public class HistoryProvider {

    public static class HistoryItem {
        public SuggestItem getSuggestItem() {
            return null;
        }

        public String getEntrance() {
            return null;
        }

        public String getApartment() {
            return null;
        }

        public String getComment() {
            return null;
        }
    }

    public HistoryProvider(Context context) {
    }

    public List<HistoryItem> getItems() {
        return null;
    }

    public void deleteLast(int position) {
    }

    public void applyUpdates() {
    }

    public static String detailsString(Context context, HistoryItem item) {
        return null;
    }
}
