/*
 * Stand-in for the ad part of the ad configuration (the ad service is not rebuilt here):
 * the placements a screen asks the ad loader for.
 */
package com.MelroLio.EricThomasMotivationalApp;

public class AdConfig {
    public enum AdPlacement {
        CONTENT
    }
}
