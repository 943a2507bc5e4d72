package app.wire;

public final class SettingKey extends fields.SettingField {
    /**
     * The int argument is ignored; SettingField always gets 4300000.
     */
    public SettingKey(String str, int i) {
        super(str, 4300000);
    }
}
