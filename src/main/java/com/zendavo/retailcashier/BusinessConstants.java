package com.zendavo.retailcashier;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

/**
 * Constants shared by the business code.
 */
public class BusinessConstants {

    /**
     * Generates the order and refund numbers: snowflake ids, unique and increasing.
     */
    public static final Snowflake ID_WORKER = IdUtil.getSnowflake(1, 1);
}
