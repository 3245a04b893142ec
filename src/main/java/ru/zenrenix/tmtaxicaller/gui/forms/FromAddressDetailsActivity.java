/*
 * Lets the user add entrance, apartment and comment to a pickup address passed in through the
 * intent. The result is either returned to the caller or used to start order creation. readData
 * takes the values from the extras, and initControls fills the fields, showing each one only when
 * Customization allows it. handleContunueWithAddress reads the fields back and picks the path from
 * the "needReturnResult" extra, which defaults to true.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.InstantAutoComplete;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class FromAddressDetailsActivity extends TaxiCallerActivity {
	private String mSource;
	private String mGeoInfoJSONString;
	private String mEntrance;
	private String mApartment;
	private String mComment;

	private InstantAutoComplete mEntranceEdit;
	private InstantAutoComplete mApartmentEdit;
	private InstantAutoComplete mCommentEdit;

	private boolean mNeedReturnResult;

	// ========
	// Activity
	// ========
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the activity is already finishing after the superclass onCreate, no layout is set
		// and no data is read.
		if (!isFinishing()) {
			setContentView(R.layout.activity_from_address_details);

			readData();
			initControls();
		}
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuCreateNewOrder;
	}

	// ==================
	// Инициализация view
	// ==================
	private void initControls() {
		mEntranceEdit = ((InstantAutoComplete) findViewById(R.id.entranceEdit));
		ViewUtils.setViewText(this, mEntranceEdit, mEntrance);
		ViewUtils.setViewVisible(mEntranceEdit, Customization.canUseEntrance());

		mApartmentEdit = ((InstantAutoComplete) findViewById(R.id.apartmentEdit));
		ViewUtils.setViewText(this, mApartmentEdit, mApartment);
		ViewUtils.setViewVisible(mApartmentEdit, Customization.canUseApartment());

		mCommentEdit = ((InstantAutoComplete) findViewById(R.id.commentEdit));
		ViewUtils.setViewText(this, mCommentEdit, mComment);
		ViewUtils.setViewVisible(mCommentEdit, Customization.canUseOrderComment());

		// The address is shown without its city; the city goes into a separate line that is hidden
		// when none is found.
		TextView sourceText = (TextView) findViewById(R.id.addressHint);
		sourceText.setText(StringUtils.stripOfCity(mSource));

		TextView cityText = (TextView) findViewById(R.id.addressDetailText);
		String city = StringUtils.getCityFromAddress(mSource);
		ViewUtils.setViewVisible(cityText, !StringUtils.isEmpty(city));
		cityText.setText(city);
	}

	// ================
	// Работа с данными
	// ================
	private void readData() {
		Bundle extras = getIntent().getExtras();
		// With no extras every field stays null and mNeedReturnResult stays false, so continuing
		// goes to order creation.
		if (extras != null) {
			mSource = extras.getString("source");
			mEntrance = extras.getString("entrance", "");
			mApartment = extras.getString("apartment", "");
			mComment = extras.getString("comment", "");
			mGeoInfoJSONString = extras.getString("suggest_item_param", "");
			mNeedReturnResult = extras.getBoolean("needReturnResult", true);
		}
	}

	public void handleContunueWithAddress(View view) {
		setData();

		if (mNeedReturnResult)
			returnData();
		else
			createOrder();
	}

	/**
	 * Hidden fields are read as well; they still hold the text that initControls placed in them.
	 */
	private void setData() {
		mEntrance = mEntranceEdit.getEditableText().toString();
		mApartment = mApartmentEdit.getEditableText().toString();
		mComment = mCommentEdit.getEditableText().toString();
	}

	private void returnData() {
		// The soft keyboard is hidden before finishing so it does not stay over the caller's
		// screen.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEntranceEdit.getApplicationWindowToken(), 0);

		Intent data = new Intent();
		// The result uses the same keys as the incoming extras, so a caller can pass them back in
		// unchanged.
		data.putExtra("entrance", mEntrance);
		data.putExtra("apartment", mApartment);
		data.putExtra("comment", mComment);
		setResult(RESULT_OK, data);

		finish();
	}

	private void createOrder() {
		// The source address and suggest parameter JSON from the intent go along with the edited
		// details.
		NewOrderInfoActivity.createOrder(this, mSource, mGeoInfoJSONString, mEntrance, mApartment, mComment);
	}

	@Override
	protected int getTitleId() {
		return R.string.title_activity_from_address_details;
	}
}
