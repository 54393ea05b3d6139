// Stand-in for Fetch2's Error (com.tonyodev.fetch2, not served by any registry): why Fetch refused to enqueue a
// request.
package com.tonyodev.fetch2;

public enum Error {
    FILE_ALREADY_QUEUED(1);

    private final int value;

    Error(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
