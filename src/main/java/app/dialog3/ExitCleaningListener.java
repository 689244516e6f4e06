package app.dialog3;

/**
 * Buttons of ExitCleaningDialog. The dialog reports confirm and cancel; screens answer under the
 * names of what the buttons do while cleaning (mode 2): confirm keeps going, cancel (force stop)
 * leaves.
 */
public interface ExitCleaningListener {
    default void onConfirmClicked() {
        onPrimaryClick();
    }

    default void onCancelClicked() {
        onSecondaryClick();
    }

    default void onPrimaryClick() {
        onContinue();
    }

    default void onSecondaryClick() {
        onExit();
    }

    default void onContinue() {
        onStay();
    }

    default void onStay() {
    }

    default void onExit() {
    }
}
