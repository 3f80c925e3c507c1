/*
 * View contract, typed to HeaderPresenter through BaseView, for a header showing title, page
 * count, countdown, spinner, background color, minimum height, and close, next and finish buttons.
 */
package app.ui.controls;

import app.view.BaseView;

public interface ControlsView extends BaseView<HeaderPresenter> {

    void hideProgressSpinner();

    /**
     * Two page-count setters exist, this one and setPageCount, each taking current then total.
     */
    void setPageCountState(int current, int total);

    void setBackgroundColor(int color);

    void hideFinishButton();

    void hidePageCount();

    void setCountDown(String text);

    void showProgressSpinner(int color);

    void setTitleText(String text);

    void setPageCount(int current, int total);

    void showProgressSpinner();

    void hideCountDown();

    void showCloseButton(int color);

    void disableCloseButton();

    void showFinishButton(String text, int textColor, int backgroundColor, int borderColor, int borderWidth);

    void enableCloseButton();

    void setMinHeight(int height);

    void hideNextButton();

    void showNextButton(String text, int textColor, int backgroundColor, int borderColor, int borderWidth);
}
