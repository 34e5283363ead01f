/*
 * Carries one configuration entry: config_value holds the raw text and config_type names it. Field
 * and accessor names match the column names, underscores included.
 */
package com.zendavo.retailcashier.bean;

/**
 * A row of app_config: one setting stored under its type.
 */
public class AppConfig {
    private Integer id;
    private String config_type;
    private String config_value;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getConfig_type() {
        return config_type;
    }

    public void setConfig_type(String config_type) {
        this.config_type = config_type;
    }

    public String getConfig_value() {
        return config_value;
    }

    public void setConfig_value(String config_value) {
        this.config_value = config_value;
    }
}
