package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * SDK settings are the ones the loader already holds; server settings are fetched again once they
 * expire.
 */
enum SettingsType {
    /**
     * Both types fetch when nothing is held yet.
     */
    SDK_SETTINGS,
    SERVER_SETTINGS
}
