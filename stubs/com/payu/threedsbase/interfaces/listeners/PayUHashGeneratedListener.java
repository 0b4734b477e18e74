// Stand-in for the 3-D Secure base library (not part of this source tree): receives the merchant's hashes,
// keyed by hash name. Java, so that implementations may declare the values nullable or not.
package com.payu.threedsbase.interfaces.listeners;

import java.util.HashMap;

public interface PayUHashGeneratedListener {
    void onHashGenerated(HashMap<String, String> map);
}
