/*
 * Declares InitRequest, a class with no members of its own.
 */
package locator;

public class InitRequest {
}
