// Stand-in for Fabric (crash reporting and analytics, not served here): a kit accepts and drops.
package io.fabric.sdk.android;

public abstract class Kit {
}
