/*
 * Stand-in for the support library's AlertDialog: like the real one it is a Dialog, here the
 * framework android.app.AlertDialog; the builder applies what it was given to a new one.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private final List<Consumer<AlertDialog>> steps = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        private Builder step(Consumer<AlertDialog> step) {
            steps.add(step);
            return this;
        }

        public Builder setTitle(int titleId) {
            return step(dialog -> dialog.setTitle(titleId));
        }

        public Builder setTitle(CharSequence title) {
            return step(dialog -> dialog.setTitle(title));
        }

        public Builder setMessage(CharSequence message) {
            return step(dialog -> dialog.setMessage(message));
        }

        public Builder setView(View view) {
            return step(dialog -> dialog.setView(view));
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return step(dialog -> dialog.setButton(BUTTON_POSITIVE, text, listener));
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return step(dialog -> dialog.setButton(BUTTON_NEGATIVE, text, listener));
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return step(dialog -> dialog.setOnCancelListener(listener));
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            for (Consumer<AlertDialog> step : steps) {
                step.accept(dialog);
            }
            return dialog;
        }
    }
}
