/*
 * Stand-in for the Alibaba HTTPDNS SDK's degradation filter
 * (com.alibaba.sdk.android.httpdns.DegradationFilter). No registry serves that SDK.
 */
package com.alibaba.sdk.android.httpdns;

public interface DegradationFilter {

    /** True when hostName must not be resolved by the service (the caller then uses the name). */
    boolean shouldDegradeHttpDNS(String hostName);
}
