/*
 * Subclasses CounterBufferHolder; its constructor ignores the client and adds no behavior.
 */
package games;

import games.internal.service.CounterBufferHolder;

final class ResultAdapter extends CounterBufferHolder {

    ResultAdapter(GamesClient client) {
    }
}
