/*
 * Builds a debug string for a message by reflection. It walks the class's public instance fields
 * and renders each value, spelling out arrays element by element.
 */
package app.wire;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Readable text of a message: its class name and its public fields, e.g. {@code Point{x=1, y=2}}.
 */
final class MessagePrinter {
    private MessagePrinter() {
    }

    static String print(Message message) {
        StringBuilder text = new StringBuilder(message.getClass().getSimpleName()).append('{');
        String separator = "";
        for (Field field : message.getClass().getFields()) {
            // Static fields are skipped. getFields gives public fields only, inherited ones
            // included, in no guaranteed order.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            text.append(separator).append(field.getName()).append('=');
            try {
                field.setAccessible(true);
                append(text, field.get(message));
            } catch (IllegalAccessException | RuntimeException e) {
                // A field that can't be read prints as '?', and the remaining fields still print.
                text.append('?');
            }
            separator = ", ";
        }
        return text.append('}').toString();
    }

    private static void append(StringBuilder text, Object value) {
        // Null prints as null and any other non-array value through its toString. Arrays recurse,
        // so an int[][] of {{1,2},{3}} prints as [[1, 2], [3]].
        if (value == null || !value.getClass().isArray()) {
            text.append(value);
            return;
        }
        text.append('[');
        for (int i = 0, n = Array.getLength(value); i < n; i++) {
            if (i > 0) {
                text.append(", ");
            }
            append(text, Array.get(value, i));
        }
        text.append(']');
    }
}
