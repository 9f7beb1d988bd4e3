package com.MelroLio.EricThomasMotivationalApp;

/**
 * How a remote episode that is not cached yet is played: streamed, or downloaded first and then
 * played. The names are the values stored under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /**
     * Stored by name, so renaming a constant leaves saved preference values unmatched.
     */
    STREAM,
    DOWNLOAD
}
