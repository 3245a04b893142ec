/*
 * Group-mode part shown when the order's state code is "finished". It offers a three-smiley trip
 * rating and a button to start a new order. Tapping a smiley grays the other two, sends a rating
 * of 1, 3 or 5 through ApiWrapper.sendFeedback, stores it on the order and removes all three
 * listeners, so the trip is rated once. An order that is already rated only grays the smileys that
 * were not chosen and gets no listeners.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

public class FinishedActions extends OrderPart {
	private ImageView mSmileMinus;
	private ImageView mSmileNeutral;
	private ImageView mSmilePlus;
	private View mCreateNewOrderButton;

	public FinishedActions(final Context context, final Order order) {
		super(context, order);
		mMode = Mode.Group;
	}

	@Override
	protected String getTitle() {
		// This part has no title, and it has no image resource (0).
		return null;
	}

	@Override
	public boolean isVisible() {
		return mOrder.getState().getCode().equals("finished");
	}

	@Override
	protected int getImageResource() {
		return 0;
	}

	@Override
	protected void setupView(final View view) {

		mSmileMinus = (ImageView) view.findViewById(R.id.smileMinus);
		mSmileNeutral = (ImageView) view.findViewById(R.id.smileNeutral);
		mSmilePlus = (ImageView) view.findViewById(R.id.smilePlus);

		final View.OnClickListener handler = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Each smiley that was not clicked is grayed, and the clicked one sets the rating:
				// minus 1, neutral 3, plus 5. The rating stays 0 only if the view is none of the
				// three.
				int rating = 0;

				if (v.getId() != R.id.smileMinus) {
					mSmileMinus.setImageResource(R.drawable.gray_smile_minus);
				} else {
					rating = 1;
				}
				if (v.getId() != R.id.smileNeutral) {
					mSmileNeutral
							.setImageResource(R.drawable.gray_smile_neutral);
				} else {
					rating = 3;
				}
				if (v.getId() != R.id.smilePlus) {
					mSmilePlus.setImageResource(R.drawable.gray_smile_plus);
				} else {
					rating = 5;
				}

				// Feedback is sent and stored only for a non-zero rating.
				if (rating != 0) {
					ApiWrapper.sendFeedback(mContext, mOrder.getId(), rating);
					mOrder.setRated(true);
					mOrder.setRating(rating);
				}

				// The analytics event fires even when the rating is 0.
				YandexMetricaWrapper.orderStarredEvent(rating);

				// All listeners are removed so later taps cannot send a second rating.
				mSmileMinus.setOnClickListener(null);
				mSmileNeutral.setOnClickListener(null);
				mSmilePlus.setOnClickListener(null);
			}
		};

		// Restores the grayed look for an earlier rating; a stored rating other than 1, 3 or 5
		// grays all three.
		if (mOrder.isRated()) {
			final int rating = mOrder.getRating();
			if (rating != 1) {
				mSmileMinus.setImageResource(R.drawable.gray_smile_minus);
			}
			if (rating != 3) {
				mSmileNeutral.setImageResource(R.drawable.gray_smile_neutral);
			}
			if (rating != 5) {
				mSmilePlus.setImageResource(R.drawable.gray_smile_plus);
			}
		} else {
			mSmileMinus.setOnClickListener(handler);
			mSmileNeutral.setOnClickListener(handler);
			mSmilePlus.setOnClickListener(handler);
		}

		mCreateNewOrderButton = view.findViewById(R.id.newOrderButton);
		// mContext must be a TaxiCallerActivity, which opens the existing-orders screen without a
		// dialog.
		mCreateNewOrderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				((TaxiCallerActivity) mContext)
						.startExistingOrdersActivityWithoutDialog();
			}
		});
	}

	@Override
	public void updateView() {
	}

	@Override
	protected int getGroupLayoutId() {
		return R.layout.group_item_finished_actions;
	}
}
