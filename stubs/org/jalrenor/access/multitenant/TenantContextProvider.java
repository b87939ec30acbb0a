package org.jalrenor.access.multitenant;

/**
 * Stand-in for the Access library's tenant context, which can't be had here.
 * The library's caller hands in an implementation that knows the current tenant.
 */
public interface TenantContextProvider {

    boolean isEnabled();

    String getTenantId();
}
