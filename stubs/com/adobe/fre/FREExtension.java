// Stand-in for the AIR runtime's FREExtension (the AIR runtime is a host program no registry
// serves); see README. The host instantiates the extension class by name and calls these.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
