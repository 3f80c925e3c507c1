package presentation;

/**
 * Visibility callbacks, plus URL loading, a closable flag and the answers of the required-information
 * form (a JSON object, or null when the user cancelled it).
 */
public interface NavigationHandler {
    void onShow();
    void onHide();
    void loadUrl(String url);
    void setClosable(boolean isClosable);
    void onRequiredInformation(String answers);
}
