/*
 * Carries no data; its type alone marks the application's creation.
 */
package events;

public class AppCreateEvent {
}
