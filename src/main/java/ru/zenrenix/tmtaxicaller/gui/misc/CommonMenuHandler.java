/*
 * Builds the navigation menu for one TaxiCallerActivity as fixed lists of item objects: a main
 * list, a city or service selection list, an exit list and a separate profile item. Each item
 * bundles a title resource id, which also serves as its identity, an icon, a visibility rule and a
 * click action that mostly logs an analytics event and then starts an activity or calls back into
 * the sender. Visibility depends on shared state: the static order mode, the balance flag filled
 * in asynchronously by checkBalanceItem, and the service list provider. handle runs an item's
 * action, skipping the ignored title, and may finish the sender afterwards.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.BalanceInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.HistoryActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OfficeInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.PaymentSettingsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.RatesInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectLanguageActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.BalanceCache;
import ru.zenrenix.tmtaxicaller.wrap.BalanceProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class CommonMenuHandler implements Iterable<CommonMenuHandler.CommonMenuItem>
{
    public enum OrderMode{
        NewOrder,
        ExistingOrder
    }

	private CommonMenuItem mBalanceItem;
	private List<CommonMenuItem> mExitItems;
	/**
	 * Title resource id of the item whose clicks handle drops.
	 */
	private int mIgnoredItem;
	private List<CommonMenuItem> mMainItems;
	/**
	 * Static, so one mode is shared by every handler; until setOrderMode is called it is null,
	 * which hides both order items and the payment settings item.
	 */
	private static OrderMode mOrderMode;
	private CommonMenuItem mProfileItem;
	private List<CommonMenuItem> mSelectServiceItems;
	private TaxiCallerActivity mSender;

    /**
     * Null means the balance check has not answered yet, and the balance item stays hidden until
     * it does.
     */
    private Boolean mBalanceVisible = null;
    
    public CommonMenuHandler(TaxiCallerActivity sender, int ignoredItem)
    {
        super();
        mSender = sender;
        mIgnoredItem = ignoredItem;
        mMainItems = new ArrayList<CommonMenuItem>();
        
        mBalanceItem = new ViewBalanceItem();
        
        // The order of this array is the order of the main menu and of iteration.
        add(mMainItems, new CommonMenuItem[] 
        		{
        		new NewOrderItem(),
        		new CurrentOrderItem(),
        		mBalanceItem,
                new ShowCardsItem(),
        		new ViewHistoryItem(),
        		new ViewRatesItem(),
        		new ViewNewsItem(),
        		new AboutOfficeItem(),
        		new SelectLanguageItem()
        		});
        
        mSelectServiceItems = new ArrayList<CommonMenuItem>();
        
        add(mSelectServiceItems, new CommonMenuItem[] 
        		{
        		new SelectCityItem(),
        		new SelectServiceItem()
        		});
        
        mExitItems = new ArrayList<CommonMenuItem>();
        
        add(mExitItems, new CommonMenuItem[] {new CloseApplicationItem()});
        
        mProfileItem = new EditProfileItem();
    }
    
    public CommonMenuItem getMenuItem(int title)
    {
    	// Only the main list is searched, since iteration covers mMainItems alone; the selection,
    	// exit and profile items are never found and yield null.
    	for (CommonMenuItem item : this)
    	{
    		if (item.getTitle() == title)
    			return item;
    	}
    	
    	return null;
    }
    
    private void finishIfSupporting()
    {
        if (mSender.isSupportingActivity())
            mSender.finish();
    }
    
    public void handle(CommonMenuItem item)
    {
    	// An item whose title equals the ignored id does nothing at all when clicked.
    	if (item.getTitle() != mIgnoredItem)
    	{
    	    item.onClick();
    	    // Items that open another activity also close the sender when it is a supporting
    	    // activity; special action items never do.
    	    if (item.getOpenAnoterActivity())
                finishIfSupporting();
    	}
    }
    
    private void add(List<CommonMenuItem> items, CommonMenuItem[] addedItems)
    {
    	for (CommonMenuItem i: addedItems)
    		items.add(i);
    }

	public static OrderMode getOrderMode() {
		return mOrderMode;
	}

	public static void setOrderMode(OrderMode value) {
        mOrderMode = value;
	}

	public int getIgnoredItem() {
		return mIgnoredItem;
	}

	public List<CommonMenuItem> getMainItems() {
		return mMainItems;
	}

	public List<CommonMenuItem> getSelectServiceItems() {
		return mSelectServiceItems;
	}

	public List<CommonMenuItem> getExitItems() {
		return mExitItems;
	}

    public CommonMenuItem getProfileItem()
    {
    	return mProfileItem;
    }

    public void checkBalanceItem(final ResultListener resultListener) {

        // Reset to null first so the balance item is hidden until this check answers.
        mBalanceVisible = null;
        BalanceProvider.instance().checkUseBonusOrCashless(mSender, new BalanceProvider.UsingResult() {
            @Override
            public void onResult(boolean value) {
                mBalanceVisible = value;

                // The listener gets the balance item back so the caller can redraw it with its new
                // visibility.
                resultListener.onResult(mBalanceItem);
            }
        });
    }

    @Override
	public Iterator<CommonMenuItem> iterator()
	{
		return mMainItems.iterator();
	}
    
    /**
     * City and service selection exclude each other: both need canSelectService, and the city
     * branch takes the case where canSelectCity is true. With service true and city true only the
     * city item shows; with city false only the service item; with service false neither.
     */
    public static boolean canSelectCity()
    {
    	ServiceListProvider provider = ServiceListProvider.instance();
    	return provider.canSelectService() && provider.canSelectCity();
    }
    
    public static boolean canSelectService()
    {
    	ServiceListProvider provider = ServiceListProvider.instance();
    	return provider.canSelectService() && !provider.canSelectCity();
    }
    
    public abstract class CommonMenuItem
    {
    	/**
    	 * String resource id used as the label and as the key compared in getMenuItem and handle.
    	 */
    	private int mTitle;

        /**
         * True by default; handle reads it to decide whether to finish the sender.
         */
        protected boolean mOpenAnotherActivity;
    	
    	public CommonMenuItem(int title)
    	{
    		super();
    		mTitle = title;
            mOpenAnotherActivity = true;
    	}

        public boolean getOpenAnoterActivity()
        {
            return mOpenAnotherActivity;
        }

    	public abstract void onClick();
    	
    	public int getTitle()
    	{
    		return mTitle;
    	}
    	
    	public boolean isVisible()
    	{
    		return true;
    	}
    	
    	public int getIconId()
    	{
    		return 0;
    	}
    }

    /**
     * Base for items that act within the current screen; clearing the flag keeps handle from
     * finishing the sender after them.
     */
    public abstract class SpecialActionMenuItem extends CommonMenuItem
    {
        public SpecialActionMenuItem(int title)
        {
            super(title);
            mOpenAnotherActivity = false;
        }
    }
    
    private class NewOrderItem extends SpecialActionMenuItem
    {
    	public NewOrderItem()
    	{
    		super(R.string.menuCreateNewOrder);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_order;
		}
		
		@Override
		public void onClick()
		{
			YandexMetricaWrapper.menuCreateOrderOpenEvent();
            mSender.startExistingOrdersActivityWithoutDialog();
		}
		
		@Override
		public boolean isVisible()
		{
			// Shown only in NewOrder mode and CurrentOrderItem only in ExistingOrder mode, so
			// exactly one of them is visible once a non-null mode is set; both call
			// startExistingOrdersActivityWithoutDialog and differ only in the logged event.
			return mOrderMode == OrderMode.NewOrder;
		}
    }
    
    private class CurrentOrderItem extends SpecialActionMenuItem
    {
    	public CurrentOrderItem()
    	{
    		super(R.string.menuExistingOrder);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_order;
		}
		
		@Override
		public void onClick()
		{
			YandexMetricaWrapper.menuCurrentOrderOpenEvent();
			mSender.startExistingOrdersActivityWithoutDialog();
		}
		
		@Override
		public boolean isVisible()
		{
			return mOrderMode == OrderMode.ExistingOrder;
		}
    }
    
    /**
     * Kept out of every list, so it is reached only through getProfileItem; it logs no event and
     * keeps the default icon id.
     */
    private class EditProfileItem extends CommonMenuItem
    {
    	public EditProfileItem()
    	{
    		super(R.string.menuEditProfile);
    	}

		@Override
		public void onClick()
		{
			EditProfileActivity.show(mSender);
		}
    }
    
    private class ViewHistoryItem extends CommonMenuItem
    {
    	public ViewHistoryItem()
    	{
    		super(R.string.menuViewHistory);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_history;
		}
		
		@Override
		public void onClick()
		{
			YandexMetricaWrapper.menuHistoryOpenEvent();
			mSender.startActivity(new Intent(mSender, HistoryActivity.class));
		}
    }
    
    private class ViewBalanceItem extends CommonMenuItem
    {
    	public ViewBalanceItem()
    	{
    		super(R.string.menuViewBalance);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_balance;
		}
		
		@Override
		public boolean isVisible()
		{
			// Unboxes the tri-state flag, treating the unknown null state as hidden.
			return mBalanceVisible == null ? false : mBalanceVisible;
		}
		
		@Override
		public void onClick()
		{
			YandexMetricaWrapper.menuBalanceInfoOpenEvent();
			mSender.startActivity(new Intent(mSender, BalanceInfoActivity.class));
		}
    }

    private class ShowCardsItem extends CommonMenuItem
    {
        public ShowCardsItem()
        {
            super(R.string.paymentSettings);
        }

        @Override
        public int getIconId()
        {
            return R.drawable.menu_cards;
        }

        @Override
        public void onClick()
        {
            YandexMetricaWrapper.menuPaymentMethodsOpenEvent();
            // The last argument is true only when cached balance info exists and its cashless part
            // reports a switch; the null check short-circuits before getCashless is called.
            PaymentSettingsActivity.show(mSender, true, ViewUtils.getBonusSwitchVisibility(), BalanceCache.getBalanceInfo() != null && BalanceCache.getBalanceInfo().getCashless().showSwitch());
        }

        @Override
        public boolean isVisible()
        {
            return mOrderMode == OrderMode.NewOrder;
        }
    }
    
    private class ViewRatesItem extends CommonMenuItem
    {
    	public ViewRatesItem()
    	{
    		super(R.string.menuViewRates);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_rates;
		}
		
		@Override
		public void onClick()
		{
			YandexMetricaWrapper.menuTariffsOpenEvent();
			mSender.startActivity(new Intent(mSender, RatesInfoActivity.class));
		}
    }
    
    private class ViewNewsItem extends CommonMenuItem
    {
    	public ViewNewsItem()
    	{
    		super(R.string.menuViewNews);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_news;
		}
		
		@Override
		public void onClick()
		{
			YandexMetricaWrapper.menuNewsOpenEvent();
			mSender.startActivity(new Intent(mSender, NewsActivity.class));
		}
    }
    
    private class SelectCityItem extends SelectOfficeItem
    {
    	public SelectCityItem()
    	{
    		super(R.string.menuSelectCity);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_select_city;
		}
		
		@Override
		public boolean isVisible()
		{
			return canSelectCity();
		}
    }
    
    private class SelectServiceItem extends SelectOfficeItem
    {
    	public SelectServiceItem()
    	{
    		super(R.string.menuSelectService);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_select_service;
		}
		
		@Override
		public boolean isVisible()
		{
			return canSelectService();
		}
    }
    
    /**
     * Shared click for the city and service items: both log the same event and call selectOffice,
     * and as special actions they never finish the sender.
     */
    private abstract class SelectOfficeItem extends SpecialActionMenuItem
    {
    	public SelectOfficeItem(int title)
    	{
    		super(title);
    	}

		@Override
		public void onClick()
		{
			YandexMetricaWrapper.menuCityVtmSelectionOpenEvent();
			mSender.selectOffice();
		}
    }
    
    private class AboutOfficeItem extends CommonMenuItem
    {
    	public AboutOfficeItem()
    	{
    		super(R.string.menuAboutOffice);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_about_company;
		}

		@Override
		public void onClick()
		{
			YandexMetricaWrapper.menuAboutCompanyOpenEvent();
			mSender.startActivity(new Intent(mSender, OfficeInfoActivity.class));
		}
    }
    
    private class CloseApplicationItem extends SpecialActionMenuItem
    {
    	public CloseApplicationItem()
    	{
    		super(R.string.closeApplication);
    	}
    	
		@Override
		public int getIconId()
		{
			return R.drawable.menu_exit;
		}
		
		@Override
		public void onClick()
		{
			// Unlike the other items no analytics event is logged; exiting is left entirely to the
			// sender.
			mSender.onExit();
		}
    }
    
    private class SelectLanguageItem extends CommonMenuItem
    {
    	public SelectLanguageItem()
    	{
    		super(R.string.title_activity_select_language);
    	}

		@Override
		public int getIconId()
		{
			return R.drawable.ic_language;
		}
		
		@Override
		public void onClick()
		{
			YandexMetricaWrapper.menuLanguageSelectionOpenEvent();
			mSender.startActivity(new Intent(mSender, SelectLanguageActivity.class));
		}
    }

    /**
     * Receives the balance item once checkBalanceItem has its answer.
     */
    public interface ResultListener {
        void onResult(CommonMenuItem item);
    }
}
