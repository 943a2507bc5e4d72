/*
 * Carries no data; its type alone marks an activity's start.
 */
package events;

public class ActivityStartEvent {
}
