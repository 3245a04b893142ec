/*
 * Holds one crew's id, position and distance, plus nested driver and car records, and shows them
 * as a row of the order screen. The title is the car text from Car.toString, falling back to a
 * fixed caption when that text is empty. The summary is the car number and the driver's name. The
 * driver and car objects are created with the crew and never replaced, so code that fills a crew
 * sets their fields through getDriver and getCar.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * A crew: the one assigned to the order, or one offered for it (id 0 = any crew), with its
 * position, its distance to the pickup, the driver and the car. As a row it shows the car, its
 * number and the driver.
 */
public class CrewInfo extends OrderPart {

    public static class Driver {
        private String mName;
        private String mPhone;

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getPhone() {
            return mPhone;
        }

        public void setPhone(String phone) {
            mPhone = phone;
        }
    }

    public static class Car {
        private String mColor;
        private String mMark;
        private String mModel;
        private String mNumber;

        public String getColor() {
            return mColor;
        }

        public void setColor(String color) {
            mColor = color;
        }

        public String getMark() {
            return mMark;
        }

        public void setMark(String mark) {
            mMark = mark;
        }

        public String getModel() {
            return mModel;
        }

        public void setModel(String model) {
            mModel = model;
        }

        public String getNumber() {
            return mNumber;
        }

        public void setNumber(String number) {
            mNumber = number;
        }

        /**
         * Colour, mark and model, the empty ones left out: "белый Kia Rio".
         */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            // Empty parts are skipped, and a space goes in only after a part has already been
            // written, so an empty colour with mark "Kia" and model "Rio" gives "Kia Rio" with no
            // leading space.
            for (String part : new String[] {mColor, mMark, mModel}) {
                if (!StringUtils.isEmpty(part)) {
                    if (text.length() > 0) text.append(' ');
                    text.append(part);
                }
            }
            return text.toString();
        }
    }

    /**
     * Zero stands for any crew rather than a particular one, and isVisible hides the row in that
     * case.
     */
    private int mId;
    private boolean mIsStraightDistance;
    private double mDistance;
    private double mLatitude;
    private double mLongitude;
    /**
     * Final and created here, so getDriver and getCar hand out the same objects for the crew's
     * whole life. Values set through them show in the row on the next updateView.
     */
    private final Driver mDriver = new Driver();
    private final Car mCar = new Car();

    public CrewInfo(Context context, Order order) {
        super(context, order);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public boolean isStraightDistance() {
        return mIsStraightDistance;
    }

    public void setIsStraightDistance(boolean isStraightDistance) {
        mIsStraightDistance = isStraightDistance;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public Driver getDriver() {
        return mDriver;
    }

    public Car getCar() {
        return mCar;
    }

    /**
     * Shown while a crew is on the order, until the bill.
     */
    @Override
    public boolean isVisible() {
        OrderState state = mOrder.getState();
        // Example: crew 12 on an order in the crew-assigned state is shown. The same crew is
        // hidden once the state reaches calc_completed, even though isInProcess is still true. It
        // is also hidden for finished or aborted orders, because they fail isInProcess.
        return mId != 0 && state.isInProcess() && !state.getCode().equals(ApiConst.CALC_COMPLETED_ORDER_STATE);
    }

    @Override
    protected String getTitle() {
        String car = mCar.toString();
        // When colour, mark and model are all empty, the generic crew caption is used rather than
        // a blank header.
        return car.length() > 0 ? car : mContext.getString(R.string.crewInfoTitle);
    }

    @Override
    public String toString() {
        return new StringUtils.Builder().addLineIfNotEmpty(mCar.getNumber())
                .addLineIfNotEmpty(mDriver.getName()).build();
    }

    @Override
    protected boolean hasSummary() {
        // The summary stays visible even when both the number and the name are empty.
        return true;
    }

    @Override
    protected int getImageResource() {
        return R.drawable.ic_big_car;
    }
}
