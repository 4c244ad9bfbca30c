/*
 * Each constant's describe() returns a sentence fragment that starts with a space, meant to follow
 * a configuration name. CHANGED and DELETED also tell the reader what to do next.
 */
package com.sap.conn.jco.rt;

/**
 * States of a message server configuration
 */
enum MessageServerState {
    VALID {
        @Override
        String describe() {
            return " is valid";
        }
    },

    CHANGED {
        @Override
        String describe() {
            return " was changed. Refresh the message server instance with the JCoMessageServerFactory.";
        }
    },

    DELETED {
        @Override
        String describe() {
            return " was removed. Check the list of available message server configurations.";
        }
    };

    abstract String describe();
}
