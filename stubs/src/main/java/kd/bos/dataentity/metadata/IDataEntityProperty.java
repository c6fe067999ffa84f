/* Stand-in for the host platform (kd.bos): one property of an entity type. Not the platform's code. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();
}
