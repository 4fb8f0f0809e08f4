/*
 * Collects the view ids of the Walks widget layouts under readable names. The first group covers
 * sport choice and cards, and the `run_` group covers the recording widget with its status, timer,
 * distance and pause and finish controls.
 */
package com.pelmedor.health.run;

import com.pelmedor.health.R;

/** Ids das views do widget do Walks. */
public final class ViewIds {
    /**
     * Constants only; never instantiated.
     */
    private ViewIds() {
    }

    public static final int root = R.id.walks_root;
    public static final int card = R.id.walks_card;
    public static final int sportList = R.id.walks_sport_list;
    public static final int headerIcon = R.id.walks_header_icon;
    public static final int lastUseText = R.id.walks_last_use_text;
    public static final int lastUseChip = R.id.walks_last_use_chip;
    public static final int sportChip = R.id.walks_sport_chip;
    /**
     * `sportIcon` and `sportName` also appear inside each collection card, where
     * `FabricaDeCartoes` fills and hides them.
     */
    public static final int sportIcon = R.id.walks_sport_icon;
    public static final int sportName = R.id.walks_sport_name;
    public static final int startButton = R.id.walks_start_button;
    public static final int startButtonSmall = R.id.walks_start_button_small;
    public static final int startIcon = R.id.walks_start_icon;
    public static final int switchButton = R.id.walks_switch_button;
    public static final int switchIcon = R.id.walks_switch_icon;
    public static final int switchLabel = R.id.walks_switch_label;
    /**
     * `cardRoot` carries each card's tint, content description and click fill-in intent;
     * `cardHint` is its optional hint text.
     */
    public static final int cardRoot = R.id.walks_card_root;
    public static final int cardHint = R.id.walks_card_hint;
    /**
     * The ids from here on belong to the recording widget rather than the sport picker.
     */
    public static final int runRoot = R.id.run_root;
    public static final int runStatus = R.id.run_status;
    public static final int runTimer = R.id.run_timer;
    public static final int runDistance = R.id.run_distance;
    public static final int recordingDot = R.id.run_recording_dot;
    public static final int pauseButton = R.id.run_pause_button;
    public static final int pauseIcon = R.id.run_pause_icon;
    public static final int pauseLabel = R.id.run_pause_label;
    public static final int finishButton = R.id.run_finish_button;
    public static final int finishIcon = R.id.run_finish_icon;
    public static final int finishLabel = R.id.run_finish_label;
}
