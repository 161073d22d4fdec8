/*
 * Reads the player type saved under PLAYER_TYPE by its enum name, falling back to STREAM when none
 * is stored; a stored name that matches no constant makes valueOf throw.
 */
package com.lorneza.marionjola;

import android.content.Context;

/**
 * The audio settings the user can make.
 */
public class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.lorneza.marionjola.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
