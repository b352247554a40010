package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Where a manager is in its activity's lifecycle.
 */
enum LifecycleState {
    INIT,
    START,
    RESUME,
    PAUSE,
    STOP,
    /**
     * Once a manager is here, buildWorkersTask no longer builds workers.
     */
    DESTROY
}
