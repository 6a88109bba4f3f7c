/*
 * Stand-in for the Windows COM/ActiveX bridge that ActiveXStreamRenderer uses. No registry serves
 * the bridge and COM exists only on Windows, so this replacement holds the called members only and
 * creates no COM object: what would need COM throws ComJniException or does nothing.
 */
package jcw.PREVIEWLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;

/** The Windows picture preview control. */
public abstract class Preview implements IDispatch {
    public static Preview getPreviewFromUnknown(IUnknown unknown) throws ComJniException {
        throw new ComJniException("COM is not available on this system");
    }

    public abstract void showFile(String path, int mode) throws ComJniException;
}
