/*
 * Stand-in for the Windows COM/ActiveX bridge that ActiveXStreamRenderer uses. No registry serves
 * the bridge and COM exists only on Windows, so this replacement holds the called members only and
 * creates no COM object: what would need COM throws ComJniException or does nothing.
 */
package com.inzoom.comjni;

public interface IDispatch extends IUnknown {
    void invokePut(String name, Variant value) throws ComJniException;

    void invokeMethod(String name, Variant[] args) throws ComJniException;
}
