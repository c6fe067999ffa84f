/* Stand-in for the host platform (kd.bos): the type of an entity object. Not the platform's code. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    String getExtendName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    Object createInstance();
}
