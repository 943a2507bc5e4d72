package app.wire;

public final class ShortStringPref extends fields.PrefField {
    /**
     * The int argument is ignored; PrefField always gets 4100000.
     */
    public ShortStringPref(String str, int i) {
        super(str, 4100000);
    }
}
