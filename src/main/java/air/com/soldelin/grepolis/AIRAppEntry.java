/*
 * Subclasses AppEntry without adding behaviour; its constructor only calls the superclass
 * constructor.
 */
package air.com.soldelin.grepolis;

import air.com.adobe.appentry.AppEntry;

public class AIRAppEntry extends AppEntry
{
    public AIRAppEntry()
    {
        super();
    }
}
