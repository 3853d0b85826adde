package ui.drawable;

/**
 * Controller for dialog-like interface.
 */
public interface DialogController {
    /**
     * Shows the interface; dismiss hides it again.
     */
    void show();
    void dismiss();
}
