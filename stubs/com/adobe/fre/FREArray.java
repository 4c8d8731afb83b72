// Stand-in for the AIR runtime's FREArray (the AIR runtime is a host program no registry serves);
// see README. An ActionScript Vector of the given element class.
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

public class FREArray extends FREObject {

    private final List<FREObject> elements = new ArrayList<>();
    private final boolean fixed;

    private FREArray(String elementClass, int length, boolean fixed) {
        super(null, "Vector.<" + elementClass + ">", null);
        this.fixed = fixed;
        for (int i = 0; i < length; i++) {
            elements.add(null);
        }
    }

    /**
     * None of these calls checks the thread, so FREWrongThreadException never comes here. The AIR
     * runtime throws it when an FRE object is used off the thread of the current function call.
     */
    public static FREArray newArray(String classname, int numElements, boolean fixed)
            throws FREASErrorException, FRENoSuchNameException, FREWrongThreadException,
            FRETypeMismatchException, FREInvalidObjectException {
        if (classname == null || classname.isEmpty()) {
            throw new FRENoSuchNameException("no element class name");
        }
        return new FREArray(classname, numElements, fixed);
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return elements.size();
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
        if (index < 0 || index >= elements.size()) {
            throw new FREInvalidObjectException("index out of range: " + index);
        }
        return elements.get((int) index);
    }

    public void setObjectAt(long index, FREObject value)
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (index >= 0 && index < elements.size()) {
            elements.set((int) index, value);
        } else if (!fixed && index == elements.size()) {
            elements.add(value);
        } else {
            throw new FREInvalidObjectException("index out of range: " + index);
        }
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
