// Stand-in for the Crashlytics kit of the Fabric SDK (not served by any registry): a kit that
// Fabric.with accepts; crashes are left to the platform.
package com.crashlytics.android;

public class Crashlytics {
}
