/*
 * Stand-in for the Windows COM/ActiveX bridge that ActiveXStreamRenderer uses. No registry serves
 * the bridge and COM exists only on Windows, so this replacement holds the called members only and
 * creates no COM object: what would need COM throws ComJniException or does nothing.
 */
package com.inzoom.comjni;

public final class Dll {
    /** Selects the bridge's licence mode; the stand-in has none to select. */
    public static void runRoyaltyFree(long key) {
    }

    public static boolean isRegisteredIzmJniComAx() throws ComJniException {
        throw new ComJniException("COM is not available on this system");
    }

    public static void RegisterActiveXDll() throws ComJniException {
        throw new ComJniException("COM is not available on this system");
    }
}
