/*
 * Mutable record of a single purchase transaction. Public getters expose the data, while the
 * setters are protected, so only classes in this package or subclasses can change a transaction
 * after it is built. The constructors capture the creation time, and the purchase id, user id and
 * status are filled in later through setters.
 */
package bg.dalvilin.iap;

public class Transaction {
    
    /**
     * Set only by the full constructor; no method in the class reads it.
     */
    private int numberOfconsumables = 0;

    private String transactionId;
    private String purchaseId;
    private int transactionStatus;
    private long timestamp;
    private String packageName;
    private String productId;
    private String userId;
    private String productName;
    private double value;
    private String currency;
    private int paymentType;

    public Transaction(String transactionId, String packageName, String productId,
            String productName, double value, String currency, int paymentType,
            int numberOfConsumables) {
        this.transactionId = transactionId;
        // Milliseconds since the epoch at construction; setTimestamp can overwrite it.
        this.timestamp = System.currentTimeMillis();
        this.packageName = packageName;
        this.productId = productId;
        this.productName = productName;
        this.setPaymentType(paymentType);
        this.value = value;
        this.setCurrency(currency);
        this.numberOfconsumables = numberOfConsumables;
    }
    
    /**
     * Only transaction id, package name, product id and payment type take caller values here;
     * product name, value, currency and the consumable count end up as null, 0.0, null and 0.
     */
    public Transaction(String transactionId, String packageName, 
            String productId, int paymentType) {
        this.transactionId = transactionId;
        this.timestamp = System.currentTimeMillis();
        this.packageName = packageName;
        this.productId = productId;
        this.productName = productName;
        this.setPaymentType(paymentType);
        this.value = value;
        this.setCurrency(currency);
        this.numberOfconsumables = numberOfconsumables;
    }
    
    public String getTransactionId() {
        return this.transactionId;
    }

    protected void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getPurchaseId() {
        return this.purchaseId;
    }
    
    protected void setPurchaseId(String item) {
        this.purchaseId = item;
    }    

    /**
     * Until setTransactionStatus runs this returns 0, the same value as
     * IAPInfo.TRANSACTION_RESULT_SUCCESS.
     */
    public int getTransactionStatus() {
        return this.transactionStatus;
    }

    protected void setTransactionStatus(int transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    protected void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getPackageName() {
        return this.packageName;
    }

    protected void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return this.productId;
    }

    protected void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return this.productName;
    }

    protected void setProductName(String productName) {
        this.productName = productName;
    }
    
    public double getValue() {
        return this.value;
    }

    protected void setValue(double value) {
        this.value = value;
    }

    /**
     * Unlike the other getters this is protected, so code outside the package that is not a
     * subclass cannot read the payment type.
     */
    protected int getPaymentType() {
        return this.paymentType;
    }

    protected void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public String getUserId() {
        return this.userId;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCurrency() {
        return this.currency;
    }

    protected void setCurrency(String currency) {
        this.currency = currency;
    }
        
}
