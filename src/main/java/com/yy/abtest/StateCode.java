package com.yy.abtest;

/**
 * Callbacks receive the ordinal of one of these states as their code.
 */
public enum StateCode {
    /**
     * Codes are ordinals, so reordering changes every later code. New states go at the end.
     */
    NORMAL,
    STATE1_OVERTIME,
    STATE2_INIT,
    /** A fetch failed: the HTTP client threw or the server answered with a status other than 2xx. */
    STATE3_REQUEST_FAIL,
    // 4 and 5 are reserved, so that STATE6_UNINIT keeps its code.
    STATE4_RESERVED,
    STATE5_RESERVED,
    STATE6_UNINIT
}
