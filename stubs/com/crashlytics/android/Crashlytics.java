/* Stand-in for the crash reporter (com.crashlytics.android), which no registry serves here. */
package com.crashlytics.android;

public class Crashlytics {
}
