package com.nokia.mid.ui;

/**
 * Device stand-in for the phone maker's device control API, which no registry serves. The
 * emulator has no backlight to drive, so setting the lights does nothing.
 */
public class DeviceControl {
	public static void setLights(int light, int level) {
	}
}
