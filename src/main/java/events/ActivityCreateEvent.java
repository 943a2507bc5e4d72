/*
 * Carries no data; its type alone marks an activity's creation.
 */
package events;

public class ActivityCreateEvent {
}
