package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Refuses an order whose required address (the pickup, and the destination when the service
 * requires it) is empty, unless the service allows empty required addresses.
 */
public class AddressRequirementsCheck extends StrictOrderCheck {
    public AddressRequirementsCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    @Override
    public boolean isActive() {
        // Inactive when the service allows empty required addresses. An inactive check counts as
        // passed.
        return !Customization.getAllowEmptyRequiredAddressesSetting();
    }

    @Override
    public boolean check() {
        return getEmptyRequiredAddress() == null;
    }

    @Override
    protected String getDialogMessage() {
        // Only valid after check() has failed. The address found there is named in the message.
        return mActivity.getString(R.string.notRecognizedOrEmptyAddressesAlert, getEmptyRequiredAddress().getCaption());
    }

    private Address getEmptyRequiredAddress() {
        // Returns the first empty required address, in the order's address order.
        for (Address address : mActivity.getOrderFragment().getOrder().getAddresses())
            if (address.isRequired() && address.isEmpty())
                return address;
        return null;
    }
}
