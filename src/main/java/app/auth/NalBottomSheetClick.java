package app.auth;

/**
 * Callbacks of the fingerprint bottom sheet on the sign-in screen (NALFingerprintBottomSheet),
 * implemented by NALActivity.
 */
public interface NalBottomSheetClick {

    /** The user chose to enable fingerprint sign-in. */
    void onFingerprintButtonClick();

    /** The user chose to be asked later. */
    void onMaybeLaterButtonClick();

    /** The sheet was dismissed without a choice. */
    void onCancelClick();
}
