package app.view

/**
 * A view that is handed the presenter driving it.
 */
interface BaseView<T> {
    /**
     * T is the type of presenter this view is driven by.
     */
    fun setPresenter(presenter: T)
}
