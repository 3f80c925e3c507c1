package presentation;

/**
 * Visibility callbacks, plus URL loading and a closable flag.
 */
public interface NavigationHandler {
    void onShow();
    void onHide();
    void loadUrl(String url);
    void setClosable(boolean isClosable);
}
