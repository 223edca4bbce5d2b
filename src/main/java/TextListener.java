/**
 * Callback interface whose single method receives a String.
 */
public interface TextListener {

    void onText(String s);
}
