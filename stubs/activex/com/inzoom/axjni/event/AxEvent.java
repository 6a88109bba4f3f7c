/*
 * Stand-in for the Windows COM/ActiveX bridge that ActiveXStreamRenderer uses. No registry serves
 * the bridge and COM exists only on Windows, so this replacement holds the called members only and
 * creates no COM object: what would need COM throws ComJniException or does nothing.
 */
package com.inzoom.axjni.event;

public class AxEvent {
}
