/*
 * Callback contract that receives transaction results, purchase status codes and unsubscribe
 * outcomes for a product.
 */
package bg.dalvilin.iap;

public interface IAPInterface {
    
    public void onTransactionResult(Transaction transaction);
    public void onPurchaseStatusResult(String productId, int availability);
    public void onUnsubscribeStatusResult(String productId, boolean unsubscribed);
}
