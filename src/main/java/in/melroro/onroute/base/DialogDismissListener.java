/*
 * Callback interface with one no-argument method, dialogDismissed, for dismissal notices.
 */
package in.melroro.onroute.base;

public interface DialogDismissListener {
    public void dialogDismissed();
}
