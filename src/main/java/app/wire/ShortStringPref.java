/*
 * A PrefField with the caller's name and the fixed number 4100000.
 */
package app.wire;

public final class ShortStringPref extends fields.PrefField {
    public ShortStringPref(String name, int i) {
        super(name, 4100000);
    }
}
