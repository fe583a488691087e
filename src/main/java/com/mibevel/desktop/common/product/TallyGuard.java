package com.mibevel.desktop.common.product;

/**
 * The guard in front of Tally, and the two ways it turns a request away.
 */
public class TallyGuard {

    /** Test hook of TallyHttpHandler.useForTest: a guard keeps no state, so nothing is kept here. */
    public static void replace(TallyGuard guard) {
    }

    /** Another program, or the queue, kept Tally too long: the request was skipped. */
    public static class TallyBusyException extends Exception {
        private static final long serialVersionUID = 1L;
        public TallyBusyException(String msg) {
            super(msg);
        }
    }

    /** Tally cannot be used now: the request was not sent. */
    public static class TallyUnavailableException extends Exception {
        private static final long serialVersionUID = 1L;
        public TallyUnavailableException(String msg) {
            super(msg);
        }
    }
}
