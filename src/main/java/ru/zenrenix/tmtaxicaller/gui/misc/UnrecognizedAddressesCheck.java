package ru.zenrenix.tmtaxicaller.gui.misc;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.gui.forms.ConfirmUnknownAddressDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Stops at addresses without a location and at required addresses left empty. One the service does
 * not allow is refused; otherwise the user is asked, and a confirmation sends the order through the
 * activity's confirmUnknownAddress. With nothing to ask about, the check passes.
 */
public class UnrecognizedAddressesCheck extends StrictOrderCheck {
    public UnrecognizedAddressesCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean check() {
        List<Address> addresses = mActivity.getUnrecognizedAddresses();
        // Fails when the list holds a forbidden address or an address to ask about.
        return getForbiddenAddress(addresses) == null && getAddressToConfirm(addresses) == null;
    }

    @Override
    public void showDialog() {
        // Precondition: check() has failed, so one of the two lookups finds an address.
        List<Address> addresses = mActivity.getUnrecognizedAddresses();
        Address address = getAddressToConfirm(addresses);
        // A forbidden address takes precedence: the order is refused rather than confirmed.
        if (getForbiddenAddress(addresses) != null) {
            super.showDialog();
        } else if (address.isEmpty()) {
            mActivity.showDialog(new ConfirmUnknownAddressDialog(
                    mActivity.getString(R.string.confirmUnknownSourceAddressMessage, address.getCaption())));
        } else {
            mActivity.showDialog(new ConfirmUnknownAddressDialog(mActivity, R.string.confirmUnknownAddressMessage));
        }
    }

    @Override
    protected String getDialogMessage() {
        // Only valid after a forbidden address was found. That address is named in the message.
        return mActivity.getString(R.string.notRecognizedOrEmptyAddressesAlert,
                getForbiddenAddress(mActivity.getUnrecognizedAddresses()).getCaption());
    }

    /**
     * An empty address is always asked about; an unrecognized pickup only when the service wants to
     * be told of it.
     */
    private Address getAddressToConfirm(List<Address> addresses) {
        // The pickup is matched by identity, not by value.
        for (Address address : addresses)
            if (address.isEmpty() || (address == mActivity.getOrderFragment().getOrder().getFrom()
                    && Customization.needNotifySourceAddressNotRecognized()))
                return address;
        return null;
    }

    /**
     * The first filled address without a location that the service's settings do not allow.
     */
    private Address getForbiddenAddress(List<Address> addresses) {
        for (Address address : addresses) {
            // Required and optional addresses have separate service settings.
            boolean allowed = address.isRequired() ? Customization.getAllowUnrecognizedRequiredAddressesSetting()
                    : Customization.getAllowUnrecognizedOptionalAddressesSetting();
            // Empty addresses are never forbidden here. getAddressToConfirm asks about them
            // instead.
            if (!address.isEmpty() && !allowed)
                return address;
        }
        return null;
    }
}
