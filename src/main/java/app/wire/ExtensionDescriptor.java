package app.wire;

/**
 * Describes an extension field of messages of type M holding a value of type T.
 */
public class ExtensionDescriptor<M extends Message, T> {
}
