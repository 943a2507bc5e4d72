/*
 * A SettingField with the caller's name and the fixed number 4300000.
 */
package app.wire;

public final class SettingKey extends fields.SettingField {
    public SettingKey(String name, int i) {
        super(name, 4300000);
    }
}
