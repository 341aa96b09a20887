/*
 * Constants for version 3 of in-app billing: enums for response and purchase status that are
 * looked up by integer code, plus bundle keys, a purchase request code and the action used to bind
 * the billing service.
 */
package com.obdator.security;

public class BillingConsts
{
    // possible response/purchase status codes.
    public enum ResponseCode
    {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_ITEM_NOT_OWNED;
        
        /**
         * Overloads the built-in valueOf(String) and maps an integer code to the constant at that
         * ordinal, so the declaration order must match the codes. For example, 7 gives
         * RESULT_ITEM_ALREADY_OWNED, while a negative value or 9 and above gives RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index)
        {
            ResponseCode[] values = values();
            return ((index < 0) || (index >= values.length)) ? RESULT_ERROR : values[index];
        }
    }

    public static final int BILLING_API_V3 = 3;
    public static final String BILLING_INAPP_TYPE = "inapp";
    public static final int BILLING_PURCHASE_INTENT_ID = 2500;
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	
    // possible response/purchase status codes.
    public enum PurchaseState
    {
        PURCHASED,
        CANCELED,
        REFUNDED,
        ACTIVATION_FAILED;
        
        /**
         * Uses the same ordinal lookup: 2 gives REFUNDED, and any out-of-range code gives
         * CANCELED.
         */
        public static PurchaseState valueOf(int index)
        {
            PurchaseState[] values = values();
            return ((index < 0) || (index >= values.length)) ? CANCELED : values[index];
        }
    }
    
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_INAPP_BUY_INTENT = "BUY_INTENT";
    public static final String BILLING_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String BILLING_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String BILLING_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String BILLING_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    
    

}
