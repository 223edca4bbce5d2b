/**
 * Key events of form elements that keep no handler of their own. SceneManager.handleKey names
 * the form it is serving; a posted key moves the focus from the posting element as the other
 * elements do, and a key with no element in its direction stays as the form's pending action.
 */
public final class EventBus {
    static SceneManager form;

    public static void post(int id, int key) {
        if (form != null) {
            form.selectElement((byte) id, key);
        }
    }
}
