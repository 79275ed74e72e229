// Stand-in for the ad network client's Ad type. The real client talks to the network's servers,
// which cannot be reached here; this one serves local placeholder ads without any network.
package com.facebook.ads;

public interface Ad {
}
