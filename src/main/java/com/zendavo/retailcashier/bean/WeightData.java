package com.zendavo.retailcashier.bean;

/**
 * The scale's last reading. state: 1 something on the scale, 0 empty, 99 the scale reported an
 * error. weight is in the scale's unit (kg).
 */
public class WeightData {
    private int state;
    private double weight;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
