// Stand-in for Fetch2's Download (com.tonyodev.fetch2, not served by any registry): the read-only view of one
// download that Fetch hands to its listeners and callbacks.
package com.tonyodev.fetch2;

public interface Download {

    int getId();

    String getTag();

    /** Percent done, 0 to 100, or -1 while the size is unknown. */
    int getProgress();

    /** Absolute path of the file the download is written to. */
    String getFile();
}
