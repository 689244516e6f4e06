package docview

/**
 * States of loading and saving a document in the viewer.
 */
enum class LoadStatus {
    LOADING, LOADED, ERROR, SAVING, SAVED, SAVE_ERROR, PERMISSION_DENY, SAVE_THIRD_DENY
}
