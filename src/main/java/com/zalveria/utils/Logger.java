/*
 * Prints each message to standard output as one line, prefixed with its source in brackets.
 */
package com.zalveria.utils;

/**
 * Writes one line per message to standard output, naming the class it came from.
 */
public class Logger {

    public static void log(String source, String message) {
        System.out.println("[" + source + "] " + message);
    }
}
