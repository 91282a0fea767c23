package com.zaltatro.cast.common.sink;

/**
 * Playback statistics of a cast. The DLNA renderer reports none.
 */
public class Statistics {
}
