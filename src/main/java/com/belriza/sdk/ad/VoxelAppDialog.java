package com.belriza.sdk.ad;

import com.belriza.sdk.VoxelAppConfig;

/**
 * A dialog that plays one Voxel session; {@code show()} starts it.
 */
public interface VoxelAppDialog {

    /**
     * Session callbacks of the dialog.
     */
    public interface StateListener {
        public void onSessionStarted();

        /**
         * @return true to prevent the default action (opening the app store)
         */
        public boolean onSessionFinished(FinishReason reason, int error);
    }

    public enum FinishReason {
        USER_CLOSED,
        INSTALL_REQUESTED,
        TIMER_FINISHED,
        FAILED
    }

    public void setAppConfig(int campaignId);

    public void setAppConfig(VoxelAppConfig config);

    public void setStateListener(StateListener stateListener);

    public void show();
}
