package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.Slider;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.YandexMetricaWrapper;
import ru.zenrenix.tmtaxicaller.gui.misc.CustomTextWatcher;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Lets the user split the order total between bonus and cash. The invariant kept throughout is
 * mCurrentBonus + mCurrentCash == mOrderTax, so each control that changes one value recomputes the
 * other.
 */
public class ChangeBillActivity extends TaxiCallerActivity {
    // виджеты
    private Slider mBonusSlider;
    private TextView mMaxBonusHint;
    private EditText mBonusEdit;
    private Slider mCashSlider;
    private TextView mMinCashHint;
    private TextView mMaxCashHint;
    private EditText mCashEdit;
    private ButtonRectangle mAcceptButton;
    // данные
    private double mOrderTax;
    private double mInitialBonus;
    private double mInitialCash;
    private double mCurrentBonus;
    private double mCurrentCash;
    private double mMaxBonus;
    private double mMinCash;
    // показывает, нужно ли обновлять edit с бонусами
    private boolean mNeedBonusEditUpdate = true;
    private ValueEditWatcher mBonusEditWatcher;
    // показывает, нужно ли обновлять edit с наличными
    private boolean mNeedCashEditUpdate = true;
    private ValueEditWatcher mCashEditWatcher;
    // показывает, нужно ли обновлять слайдер с бонусами
    private boolean mNeedBonusSliderUpdate = true;
    // показывает, нужно ли обновлять слайдер с наличными
    private boolean mNeedCashSliderUpdate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            YandexMetricaWrapper.paymentDistributionShowEvent();
            setContentView(R.layout.activity_change_bill);
            readData();
            setupControls();
        }
    }

    private void readData() {
        Intent intent = getIntent();
        mOrderTax = intent.getDoubleExtra("orderTax", 0.0);
        mInitialBonus = intent.getDoubleExtra("currentBonus", 0.0);
        mInitialCash = intent.getDoubleExtra("currentCash", 0.0);
        // Bonus can never exceed the order total. For example, maxBonus 500 and orderTax 300 give
        // mMaxBonus 300.
        mMaxBonus = Math.min(intent.getDoubleExtra("maxBonus", 0.0), mOrderTax);
        
        mCurrentBonus = mInitialBonus;
        mCurrentCash = mInitialCash;
        // Cash must cover whatever bonus cannot. With orderTax 300 and mMaxBonus 120, mMinCash is
        // 180.
        mMinCash = mOrderTax - mMaxBonus;
    }

    private void setupControls() {
        setupBonus();
        setupCash();
        setupAcceptButton();
    }

    private void setupBonus() {
        // слайдер
        mBonusSlider = (Slider) findViewById(R.id.bonusSlider);
        // The slider holds whole numbers only, so a fractional maximum is truncated. For example,
        // 120.5 becomes 120.
        mBonusSlider.setMax((int) mMaxBonus);
        updateBonusSlider();
        mBonusSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                // Each flag is cleared before this code updates the control itself, so the echo
                // callback only re-arms the flag and does not recompute, which breaks the
                // slider/edit feedback loop.
                if (mNeedBonusSliderUpdate) {
                    // перемещаем слайдер - все зависит от него
                    if (newValue == mBonusSlider.getMax()){
                        // слайдер в крайнем правом положении
                        mCurrentBonus = mMaxBonus;
                    } else {
                        // сдвигаем слайдер
                        mCurrentBonus = newValue;
                    }
                    mCurrentCash = mOrderTax - mCurrentBonus;
                    
                    // пересчитываем наличные
                    mNeedCashSliderUpdate = false;
                    updateCashSlider();
                    mNeedBonusEditUpdate = false;
                    updateBonusEdit();
                    mNeedCashEditUpdate = false;
                    updateCashEdit();
                } else {
                    // слайдер передвинулся сам при пересчете - ничего не делаем
                    // в дальнейшем нужно двигать сам
                    mNeedBonusSliderUpdate = true;
                }
            }
            
        });
        // поле
        mBonusEdit = (EditText) findViewById(R.id.bonusValue);
        // This sets the initial text before the watcher is attached, so filling it does not fire a
        // recalculation.
        updateBonusEdit();
        mBonusEdit.addTextChangedListener(getBonusEditWatcher());
        
        // максимальный бонус
        mMaxBonusHint = (TextView) findViewById(R.id.bonusMaxHint);
        mMaxBonusHint.setText(String.format(Customization.getFloatFormat(), mMaxBonus));
    }

    @NonNull
    private ValueEditWatcher getBonusEditWatcher() {
        if (mBonusEditWatcher == null) {
            // Typed bonus outside 0..mMaxBonus is ignored by the watcher, so the current values
            // keep their last valid state.
            mBonusEditWatcher = new ValueEditWatcher(mBonusEdit, 0.0, mMaxBonus, new UpdateValueListener() {
                @Override
                public void onUpdate(double newValue) {
                    if (mNeedBonusEditUpdate) {
                        // меняем текст - все зависит от него
                        mCurrentBonus = newValue;
                        mCurrentCash = mOrderTax - mCurrentBonus;
                        
                        // пересчитываем слайдеры
                        mNeedBonusSliderUpdate = false;
                        updateBonusSlider();
                        mNeedCashSliderUpdate = false;
                        updateCashSlider();
                        mNeedCashEditUpdate = false;
                        updateCashEdit();
                    } else {
                        // меняем текст при пересчете - все пересчется само
                        // дальнейшие изменения текста должны обрабатываться
                        mNeedBonusEditUpdate = true;
                    }
                }
            });
        }
        return mBonusEditWatcher;
    }

    private void updateBonusSlider() {
        mBonusSlider.setValue((int) mCurrentBonus);
    }
    
    private void updateBonusEdit() {
        mBonusEdit.setText(String.format(Customization.getFloatFormat(), mCurrentBonus));
    }

    private void setupCash() {
        // слайдер
        mCashSlider = (Slider) findViewById(R.id.cashSlider);
        // The cash range is mMinCash..mOrderTax, the mirror of the bonus range 0..mMaxBonus.
        mCashSlider.setMax((int) mOrderTax);
        mCashSlider.setMin((int) mMinCash);
        updateCashSlider();
        mCashSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                if (mNeedCashSliderUpdate) {
                    // перемещаем слайдер - все зависит от него
                    if (newValue == mCashSlider.getMax()){
                        // слайдер в крайнем правом положении
                        mCurrentCash = mOrderTax;
                    } else if (newValue == mCashSlider.getMin()) {
                        // слайдер в крайнем левом положении
                        mCurrentCash = mMinCash;
                    } else {
                        // сдвигаем слайдер
                        mCurrentCash = newValue;
                    }
                    mCurrentBonus = mOrderTax - mCurrentCash;
                    
                    // пересчитываем бонусы
                    mNeedBonusSliderUpdate = false;
                    updateBonusSlider();
                    mNeedBonusEditUpdate = false;
                    updateBonusEdit();
                    mNeedCashEditUpdate = false;
                    updateCashEdit();
                } else {
                    // слайдер передвинулся сам при пересчете - ничего не делаем
                    // в дальнейшем нужно двигать сам
                    mNeedCashSliderUpdate = true;
                }
            }
        });
        // максимальное и минимальное значения
        mMaxCashHint = (TextView) findViewById(R.id.cashMaxHint);
        mMaxCashHint.setText(String.format(Customization.getFloatFormat(), mOrderTax));
        mMinCashHint = (TextView) findViewById(R.id.cashMinHint);
        mMinCashHint.setText(String.format(Customization.getFloatFormat(), mMinCash));
        // поле с наличными
        mCashEdit = (EditText) findViewById(R.id.cashValue);
        // As with bonus, the text is filled before the watcher is added so no recalculation runs
        // on setup.
        updateCashEdit();
        mCashEdit.addTextChangedListener(getCashEditWatcher());
    }

    @NonNull
    private ValueEditWatcher getCashEditWatcher() {
        if (mCashEditWatcher == null){
            // This watcher only updates the bonus edit and both sliders. It leaves the cash edit
            // alone so the user's typing is not overwritten.
            mCashEditWatcher = new ValueEditWatcher(mCashEdit, mMinCash, mOrderTax, new UpdateValueListener() {
                @Override
                public void onUpdate(double newValue) {
                    if (mNeedCashEditUpdate) {
                        // меняем текст - все зависит от него
                        mCurrentCash = newValue;
                        mCurrentBonus = mOrderTax - mCurrentCash;
                        
                        // пересчитываем слайдеры
                        mNeedBonusSliderUpdate = false;
                        updateBonusSlider();
                        mNeedCashSliderUpdate = false;
                        updateCashSlider();
                        mNeedBonusEditUpdate = false;
                        updateBonusEdit();
                    } else {
                        // меняем текст при пересчете - все пересчется само
                        // дальнейшие изменения текста должны обрабатываться
                        mNeedCashEditUpdate = true;
                    }
                }
            });
        }
        return mCashEditWatcher;
    }

    private void updateCashSlider() {
        mCashSlider.setValue((int) mCurrentCash);
    }

    private void updateCashEdit() {
        mCashEdit.setText(String.format(Customization.getFloatFormat(), mCurrentCash));
    }

    private void setupAcceptButton() {
        mAcceptButton = (ButtonRectangle) findViewById(R.id.acceptButton);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkValues()){
                    // все в порядке
                    Intent data = new Intent();
                    data.putExtra("currentBonus", mCurrentBonus);
                    data.putExtra("currentCash", mCurrentCash);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // значения сумм неправильные - сообщим пользователю
                    showDialog(new WarningDialog(R.string.invalidBonusAndCashBalanceMessage, ChangeBillActivity.this));
                }
            }
        });
    }

    /**
     * The values are accepted only when the text in both fields shows the current numbers, compared
     * in the float format the fields are filled with (so a cash of total minus bonus with a binary
     * rounding error still matches its text). Out-of-range or unparsable text, which the watchers
     * ignored, makes the check fail. Empty text parses as 0.0.
     */
    private boolean checkValues(){
        double bonus = StringUtils.parseDouble(mBonusEdit.getEditableText().toString(), 0.0);
        double cash = StringUtils.parseDouble(mCashEdit.getEditableText().toString(), 0.0);
        String format = Customization.getFloatFormat();
        return String.format(format, mCurrentBonus).equals(String.format(format, bonus))
                && String.format(format, mCurrentCash).equals(String.format(format, cash));
    }
    
    @Override
    protected int getTitleId() {
        return R.string.title_activity_change_bill;
    }
    
    private interface UpdateValueListener{
        void onUpdate(double newValue);
    }
    
    /**
     * This passes parsed values to the listener only when they fall within [min, max], inclusive
     * at both ends.
     */
    private class ValueEditWatcher extends CustomTextWatcher implements TextWatcher {
        private final double mMin;
        private final double mMax;
        private final EditText mValueEdit;
        private double mPreviousValue = 0.0;
        private final UpdateValueListener mListener;

        /**
         *  не дает вводить выходящие за пределы min и max значения
         * @param valueEdit проверемое текстовое поле
         * @param min минимальное значение
         * @param max максимальное значение
         * @param listener слушатель, которому необходимо передавать события 
         */
        public ValueEditWatcher(EditText valueEdit, double min, double max, UpdateValueListener listener){
            mValueEdit = valueEdit;
            mMin = min;
            mMax = max;
            // The field's text must already be set before construction, because it becomes the
            // fallback for later unparsable input.
            mPreviousValue = getValue();
            mListener = listener;
        }

        /**
         *  возвращает значение в поле или предыдущее значение, если текст некорректен
         * @return значение в поле
         */
        private double getValue(){
            return StringUtils.parseDouble(mValueEdit.getEditableText().toString(), mPreviousValue);
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            double newValue = getValue();
            if ((mMin <= newValue) && (newValue <= mMax)) {
                // все в порядке
                // обновить слайдер
                mListener.onUpdate(newValue);
                // The fallback advances only on accepted values, so out-of-range input never
                // becomes the fallback.
                mPreviousValue = newValue;
            }
        }
    }
}
