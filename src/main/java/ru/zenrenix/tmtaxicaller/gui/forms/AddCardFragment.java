// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

public class AddCardFragment extends TaxoPhoneFragment {

    public interface AddCardFragmentInteractionListener {
        void onAddCard(String number, String owner, String expDate, String cvv);
    }

    public void returnCardParameters() {
    }

    public boolean isDataAvailable() {
        return false;
    }
}
