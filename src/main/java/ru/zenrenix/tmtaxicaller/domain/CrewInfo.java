// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

public class CrewInfo extends OrderPart {

    public static class Driver {
        public String getName() {
            return null;
        }

        public void setName(String name) {
        }

        public String getPhone() {
            return null;
        }

        public void setPhone(String phone) {
        }
    }

    public static class Car {
        public String getColor() {
            return null;
        }

        public void setColor(String color) {
        }

        public String getMark() {
            return null;
        }

        public void setMark(String mark) {
        }

        public String getModel() {
            return null;
        }

        public void setModel(String model) {
        }

        public String getNumber() {
            return null;
        }

        public void setNumber(String number) {
        }
    }

    public CrewInfo(Context context, Order order) {
        super(context, order);
    }

    public int getId() {
        return 0;
    }

    public void setId(int id) {
    }

    public boolean isStraightDistance() {
        return false;
    }

    public void setIsStraightDistance(boolean isStraightDistance) {
    }

    public double getDistance() {
        return 0;
    }

    public void setDistance(double distance) {
    }

    public double getLatitude() {
        return 0;
    }

    public void setLatitude(double latitude) {
    }

    public double getLongitude() {
        return 0;
    }

    public void setLongitude(double longitude) {
    }

    public Driver getDriver() {
        return null;
    }

    public Car getCar() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    protected String getTitle() {
        return null;
    }
}
