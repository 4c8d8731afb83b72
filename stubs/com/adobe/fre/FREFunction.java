// Stand-in for the AIR runtime's FREFunction (the AIR runtime is a host program no registry
// serves); see README.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
