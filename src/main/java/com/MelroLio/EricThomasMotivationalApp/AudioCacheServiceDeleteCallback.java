/*
 * Carries the service and the absolute path of a merged cache file into the FileDeleteTask that
 * mergeLoadedFile starts, receiving that task's result.
 */
package com.MelroLio.EricThomasMotivationalApp;

final class AudioCacheServiceDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    final String absolutePath;

    AudioCacheServiceDeleteCallback(AudioCacheService service, String absolutePath) {

        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onDeleteResult(boolean deleteResult) {

    }
}
