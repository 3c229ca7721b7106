/*
 * Test helper: records what the Unity stand-in prints, one "object.method: text" entry per
 * UnitySendMessage, so tests can check what the game would receive.
 */
package com.valtavik;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UnityMessages {
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private static PrintStream original;

    /** Starts recording afresh; call it in each test's setup. */
    public static synchronized List<String> record() {
        messages.clear();
        if (original == null) {
            original = System.out;
            System.setOut(new PrintStream(original, true) {
                @Override
                public void println(String line) {
                    if (line != null && line.startsWith("[Unity] ")) {
                        messages.add(line.substring("[Unity] ".length()));
                    }
                    super.println(line);
                }
            });
        }
        return messages;
    }
}
