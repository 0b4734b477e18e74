package com.evtetro.sdk.tracking.core.db.vo;

/**
 * In-dash parameters that the host app hands to the SDK and reads back (setInDashParams,
 * getInDashParams).
 */
public class IndashParams {
}
