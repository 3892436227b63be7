/*
 * Callback pair for success or failure; MealFragment refreshes its views on success.
 */
package uk.co.ixnenex.innovise.portertrac2.interfaces;

public interface UserSessionStatusUpdate {
    void onSuccess();
    void onFailure();
}
