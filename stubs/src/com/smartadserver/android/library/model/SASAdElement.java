// Stand-in for Smart AdServer's SASAdElement (the ad SDK is not served): a loaded ad, never made
// here since no ad is ever served.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
