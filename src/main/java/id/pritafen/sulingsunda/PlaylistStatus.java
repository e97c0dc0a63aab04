package id.pritafen.sulingsunda;

/**
 * The state of a playlist manager's last request, kept in its preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    /**
     * Loading, expanding and saving each have a running state, then their outcomes.
     */
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
