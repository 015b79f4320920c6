package com.parse;

/** Undoes Parse.initialize, which a JVM allows only once, so the next test's application can run it. */
public final class ParseTestSupport {
    public static void destroy() {
        if (Parse.isInitialized()) {
            try {
                Parse.destroy();
            } catch (NullPointerException e) {
                // the command cache never started (the test application holds no granted
                // permissions); the rest of destroy() still has to run
                ParseCorePlugins.getInstance().reset();
                ParsePlugins.reset();
            }
        }
    }

    /** Parse counts as initialised before it registers its own subclasses; EventuallyPin comes last. */
    public static boolean isInitialized() {
        return Parse.isInitialized() && ParseCorePlugins.getInstance().getSubclassingController()
                .isSubclassValid("_EventuallyPin", EventuallyPin.class);
    }
}
