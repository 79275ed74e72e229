// Stand-in for the ad network client's load error. The stand-in never fails a load; no network.
package com.facebook.ads;

public class AdError {
    public String getErrorMessage() {
        return "No ad";
    }
}
