/*
 * Stand-in for the push SDK's timer order (the push service isn't rebuilt here): the shortest interval first, as it
 * decides the alarm.
 */
package com.igexin.base.core.task.net.socket;

import java.util.Comparator;

class TimerComparator implements Comparator<SocketTask> {
    TimerComparator(SocketManager manager) {
    }

    @Override
    public int compare(SocketTask a, SocketTask b) {
        return Long.compare(a.interval, b.interval);
    }
}
