/*
 * Declares one custom permission string in a nested permission class.
 */
package com.lornedor.aibaby;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVER="com.lornedor.ibaby.IMXmppService.RECEIVER";
    }
}
