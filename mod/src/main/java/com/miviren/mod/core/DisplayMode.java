package com.miviren.mod.core;

import com.google.gson.annotations.SerializedName;

/** Which mode a tag shows; see {@link TierFormatter}. Spelled as in the config file. */
public enum DisplayMode {
    @SerializedName("highest") HIGHEST,
    @SerializedName("selected") SELECTED,
    @SerializedName("selectedElseHighest") SELECTED_ELSE_HIGHEST
}
