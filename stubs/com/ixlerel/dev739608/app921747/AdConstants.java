// Stand-in for the ad service's constants: where on a screen an ad would be placed.
package com.ixlerel.dev739608.app921747;

public final class AdConstants {
    private AdConstants() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
