// Stand-in for the AIR runtime's FREObject (the AIR runtime is a host program no registry
// serves); see README. It holds a plain value, or an ActionScript class name with the arguments
// its constructor is called with.
package com.adobe.fre;

import java.util.Arrays;

public class FREObject {

    private final Object value;
    private final String className;
    private final FREObject[] constructorArgs;

    FREObject(Object value, String className, FREObject[] constructorArgs) {
        this.value = value;
        this.className = className;
        this.constructorArgs = constructorArgs;
    }

    /**
     * Like FREArray, no call in this stub checks the thread, so FREWrongThreadException, which the
     * runtime throws off the calling thread, never comes.
     */
    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value, null, null);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value, null, null);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value, null, null);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value, null, null);
    }

    /**
     * This only records the name and arguments. No ActionScript constructor runs, and any
     * non-empty name is accepted, whereas the runtime throws FRENoSuchNameException for a class it
     * does not know.
     */
    public static FREObject newObject(String className, FREObject[] constructorArgs)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
            FRENoSuchNameException, FREWrongThreadException {
        if (className == null || className.isEmpty()) {
            throw new FRENoSuchNameException("no class name");
        }
        return new FREObject(null, className, constructorArgs == null ? new FREObject[0] : constructorArgs.clone());
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(String.class);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Integer.class);
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Boolean.class);
    }

    private <T> T as(Class<T> type) throws FRETypeMismatchException {
        if (!type.isInstance(value)) {
            throw new FRETypeMismatchException("not a " + type.getSimpleName() + ": " + this);
        }
        return type.cast(value);
    }

    @Override
    public String toString() {
        if (className != null) {
            String args = Arrays.toString(constructorArgs);
            return className + "(" + args.substring(1, args.length() - 1) + ")";
        }
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
