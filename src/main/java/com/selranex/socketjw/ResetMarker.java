/*
 * Empty marker; when it is queued, MessageQueue's worker runs transferQueue.
 */
package com.selranex.socketjw;

public final class ResetMarker {
}
