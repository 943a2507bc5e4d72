/*
 * Carries no data; its type alone marks that the game activity's onResume ran.
 */
package com.zf3.core.events;

public class GameActivityOnResumeCalled {
}
