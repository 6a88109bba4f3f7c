/*
 * Stand-in for the Windows COM/ActiveX bridge that ActiveXStreamRenderer uses. No registry serves
 * the bridge and COM exists only on Windows, so this replacement holds the called members only and
 * creates no COM object: what would need COM throws ComJniException or does nothing.
 */
package com.inzoom.axjni;

import com.inzoom.axjni.event.AxEventListener;
import com.inzoom.comjni.IUnknown;

import java.awt.Canvas;

/** An empty component in place of the ActiveX control named by progId; it never sends init. */
public class JActiveX extends Canvas {
    private final String progId;

    public JActiveX(String progId) {
        this.progId = progId;
    }

    public void addAxEventListener(AxEventListener listener) {
    }

    /** No COM object stands behind the stand-in. */
    public IUnknown getUnknown() {
        return null;
    }

    public void release() {
    }
}
