package com.taldezo.erpandroidapp.util;

import com.tonyodev.fetch2.Fetch;

/**
 * A shared download manager slot. Nothing assigns it, so it stays null: ClassworkFragment gives
 * its adapter DrawerActivity's manager instead when it is hosted there.
 */
public class DownloadUtils {
    public static Fetch config;
}
