// Stand-in for Fetch2's Func (com.tonyodev.fetch2, not served by any registry): a callback that Fetch calls once,
// on the main thread, with a result.
package com.tonyodev.fetch2;

public interface Func<R> {

    void call(R result);
}
