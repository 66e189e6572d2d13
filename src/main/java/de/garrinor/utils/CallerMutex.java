package de.garrinor.utils;

/**
 * Wrapper class to ensure single writing to a property of type T, as well as a single reading from it.
 *
 * Prevents the input stream to be read out more than once (which would lead to no data) and/or that the stream to be set more than once (which should not occur)
 * 
 */
public class CallerMutex<T> {

    /**
     * The value can be read once per setProperty or reset.
     */
    private T property;
    private boolean alreadyCalled;

    private String callerName;

    public boolean isAlreadyCalled() {
        return alreadyCalled;
    }

    public void setAlreadyCalled(String callerName, boolean alreadyCalled) {
        setCallerName(callerName);
        this.alreadyCalled = alreadyCalled;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    /**
     * The first read records the caller. Every later read throws IllegalStateException naming that
     * first caller, until setProperty or reset is called.
     */
    public T getProperty() {
        handleMutexAlreadyCalled(this);
        return property;
    }

    public void setProperty(T property)
    {
        // Resetting before assigning lets the new value be read exactly once again.
        reset();
        this.property = property;
    }

    public void reset() {
        setAlreadyCalled(null, false);
    }

    public static void handleMutexAlreadyCalled(CallerMutex<?> callerMutex) throws IllegalStateException {
        // Calling this from any other path, such as an extra helper method, shifts the frames, and
        // a different method is then recorded as the caller.
        final int STEPS_BACK_TO_CALLER = 3; // Current call stack looks like: getStackTrace, <this method>, <CallerMutex method>, the calling method
        // The check comes before recording, so the exception reports the first caller, not the
        // current one.
        if (callerMutex.isAlreadyCalled()) {
            throw new IllegalStateException("The input stream can only be acquired once. It was already consumed. The access method was called by " +
                                            callerMutex.getCallerName());
        }
        String callerName;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StackTraceElement stackTraceElement = stackTrace[STEPS_BACK_TO_CALLER];
        callerName = stackTraceElement.getClassName() + ":" + stackTraceElement.getMethodName();
        callerMutex.setAlreadyCalled(callerName, true);
    }

}
