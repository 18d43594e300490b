/*
 * Stand-in for the support library's shrunk AlertDialog class (android.support.v7.app.c) and its
 * builder (c.a), written from the screens' calls; it hands on to android.app.AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** The builder: b(String) message, a(View) content, a/b(listener) positive/negative button. */
    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Lets the dialog be cancelled with the back key or a touch outside. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public a b(String message) {
            dialog.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public c b() {
            return dialog;
        }
    }
}
