/*
 * Shared constants for the in-app purchase package: a backend base URL, currency codes,
 * transaction result codes, payment types and purchase states, all plain strings and ints with no
 * behavior.
 */
package bg.dalvilin.iap;

public class IAPInfo {

    /**
     * Protected, so it is visible only within this package and to subclasses.
     */
    protected static final String BASE_URL = "http://iap-backend.example/";
    
    public static final String CURRENCY_BGN = "BGN";
    public static final String CURRENCY_EUR = "EUR";
    public static final String CURRENCY_USD = "USD";
    public static final String CURRENCY_MKD = "MKD";
    
    public static final int PURCHASE_STATUS_ERROR = 9;    
    
    /**
     * Success is 0, and the failure codes fall in separate ranges: 7000 for cancel, 8000 for
     * network and 9000 to 9011 for the rest.
     */
    public static final int TRANSACTION_RESULT_ERROR = 9001;
    public static final int TRANSACTION_RESULT_SUCCESS = 0;
    public static final int TRANSACTION_RESULT_CANCELED = 7000;
    public static final int TRANSACTION_RESULT_BILLING_ERROR = 9000;
    public static final int TRANSACTION_RESULT_NETWORK_ERROR = 8000;
    public static final int TRANSACTION_RESULT_IAP_ERROR = 9003;
    public static final int TRANSACTION_RESULT_VALUE_ERROR = 9004;
    public static final int TRANSACTION_RESULT_CURRENCY_ERROR = 9005;
    public static final int TRANSACTION_RESULT_CARRIER_ERROR = 9006;
    public static final int TRANSACTION_RESULT_CARRIER_UNAVAILABLE = 9007;
    public static final int TRANSACTION_RESULT_PACKAGE_ERROR = 9008;
    public static final int TRANSACTION_RESULT_INSUFFICIENT_FUNDS = 9009;
    public static final int TRANSACTION_RESULT_PRODUCT_NAME_ERROR = 9010;
    public static final int TRANSACTION_RESULT_INVALID_PAYMENT_TYPE = 9011;
    
    /**
     * Payment types start at 1, so an int field left at its default of 0 matches none of them.
     */
    public static final int SINGLE_PAYMENT = 1;
    public static final int SUBSCRIPTION = 2;
    public static final int CONSUMABLE = 3;
    
    /**
     * These start at 0 and overlap the payment type numbers, so a value alone does not show which
     * group it belongs to.
     */
    public static final int SINGLE_PAYMENT_PURCHASED = 0;
    public static final int SUBSCRIBION_PURCHASED_AND_ACTIVE = 1;
    public static final int SUBSCRIBION_PURCHASED_AND_DEACTIVATED = 2;
    public static final int UNKNOWN_PURCHASE = 3;    
    
}
