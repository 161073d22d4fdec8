package com.lorneza.marionjola;

/**
 * The kind of player a screen asks AudioService for; it is sent as its ordinal.
 */
public enum PlayerType {
    /**
     * Sent as its ordinal, so a constant added before this one changes the number that is sent.
     */
    STREAM
}
