/*
 * Discards the standing head record of each adminorg and depemp pair. The base class loads the
 * pair's records, calls change once per request and saves what comes back.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 废弃负责人：作废该组织、任职的当前负责人记录
 */
public class DiscardChargePersonStrategy extends AbstractChangeChargePersonStrategy {

    /**
     * Status of a discarded record; the repository's readers only see "1" and "2".
     */
    private static final String DISCARDED = "-1";

    @Override
    protected List<DynamicObject> change(Map<String, Object> param, List<DynamicObject> records) {
        // latest takes the record with the greatest effdt, so the pair's earlier records keep
        // their status.
        DynamicObject chargePerson = latest(records);
        // The change is in memory only; setChargePerson saves every changed record once at the
        // end.
        chargePerson.set("datastatus", DISCARDED);
        return Collections.singletonList(chargePerson);
    }
}
