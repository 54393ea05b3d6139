// Stand-in for Fetch2's Priority (com.tonyodev.fetch2, not served by any registry): the priority a Request carries.
// The stand-in keeps it on the request and starts downloads in the order they were enqueued.
package com.tonyodev.fetch2;

public enum Priority {
    NORMAL,
    HIGH
}
