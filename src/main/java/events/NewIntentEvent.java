/*
 * Carries no data; its type alone marks a new intent's arrival.
 */
package events;

public class NewIntentEvent {
}
