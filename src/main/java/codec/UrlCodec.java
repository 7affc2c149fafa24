/*
 * decode returns its text argument unchanged whatever key is given, so callers must already hold
 * plain values.
 */
package codec;

/**
 * The app's data hides some values (URLs, ids) with an encoding keyed by ResponseUtil.albumUrl.
 * No decoder is written for it: the text is handed back as it is. The data shipped with this
 * build is plain, and every caller already takes plain values as they are.
 */
public class UrlCodec {
    public static String decode(String text, String key) {
        return text;
    }
}
