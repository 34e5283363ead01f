package com.zendavo.retailcashier.bean.aiidentify;

import java.util.List;

/**
 * Feedback sent to the recognition service: the names shown and the one the cashier chose.
 */
public class AiStudyRequest {
    private List<String> displays;
    private String feedback;

    public List<String> getDisplays() {
        return displays;
    }

    public void setDisplays(List<String> displays) {
        this.displays = displays;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }
}
