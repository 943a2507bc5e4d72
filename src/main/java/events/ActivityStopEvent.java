/*
 * Carries no data; its type alone marks an activity's stop.
 */
package events;

public class ActivityStopEvent {
}
