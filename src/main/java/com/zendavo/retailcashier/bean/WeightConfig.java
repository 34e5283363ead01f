/*
 * Holds a weighing port and precision as strings; neither is parsed or checked here, so any
 * conversion happens where they are used.
 */
package com.zendavo.retailcashier.bean;

public class WeightConfig {
    private String weightPort;
    private String weightPrecision;

    public String getWeightPort() {
        return weightPort;
    }

    public void setWeightPort(String weightPort) {
        this.weightPort = weightPort;
    }

    public String getWeightPrecision() {
        return weightPrecision;
    }

    public void setWeightPrecision(String weightPrecision) {
        this.weightPrecision = weightPrecision;
    }
}
