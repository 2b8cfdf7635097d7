package com.mivorio.dev396765.app375028;

/** How the stations play their tracks: they stream them. */
public enum PlayerType {
    STREAM
}
