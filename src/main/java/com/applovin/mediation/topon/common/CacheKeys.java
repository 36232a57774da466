/*
 * LocalStore group names; AdxConfigCache keeps one adapter config per format under
 * ADX_ADAPTER_CONFIG_KEY.
 */
package com.applovin.mediation.topon.common;

public class CacheKeys {
    static final String ADX_ADAPTER_CONFIG_KEY = "to_adx_adapter_config_v2";
    static final String ADX_ADAPTER_PL_INFO_KEY = "to_adx_adapter_pl_info";
}
