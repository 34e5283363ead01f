/*
 * Carries one answer from the recognition service: a flag for whether a prediction was made, the
 * predicted product names, and an error code with its message.
 */
package com.zendavo.retailcashier.bean.aiidentify;

import java.util.List;

/**
 * The recognition service's answer: the predicted product names, or an error code and message.
 */
public class PredictResponse {
    private boolean hasPrediction;
    private List<String> products;
    private int errorCode;
    private String message;

    /**
     * The getter is named isHasPrediction so that JavaBeans-style mapping sees a boolean property
     * called hasPrediction.
     */
    public boolean isHasPrediction() {
        return hasPrediction;
    }

    public void setHasPrediction(boolean hasPrediction) {
        this.hasPrediction = hasPrediction;
    }

    public List<String> getProducts() {
        return products;
    }

    public void setProducts(List<String> products) {
        this.products = products;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
