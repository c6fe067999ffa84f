/*
 * Checks that `queryEffectBaseLocation` keeps only base-location records of the given employees
 * that are current versions with businessstatus "1" and initstatus "2", and that it exposes the
 * city id through the location reference. `queryById` ignores those conditions and returns any
 * record whose id is passed.
 */
package kd.hrmp.hrpi.business.domian.repository;

import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

class HRPIBaseLocationResposityTest {

    @Test
    void effectiveLocationsAreCurrentValidAndInitialisedWhileByIdTakesAny() {
        EntityStore.reset();
        long employee = save("hrpi_employee");
        long city = save("bd_admindivision");
        long effective = save("hrpi_baselocation", "employee", employee, "location", save("hbss_location", "city", city),
                "iscurrentversion", true, "businessstatus", "1", "initstatus", "2");
        // Each of the next three records breaks exactly one condition: not the current version,
        // initstatus "1", or a different employee. So any leak in one filter would raise the count
        // above 1.
        long history = save("hrpi_baselocation", "employee", employee, "iscurrentversion", false, "businessstatus", "1", "initstatus", "2");
        save("hrpi_baselocation", "employee", employee, "iscurrentversion", true, "businessstatus", "1", "initstatus", "1");
        save("hrpi_baselocation", "employee", save("hrpi_employee"), "iscurrentversion", true, "businessstatus", "1", "initstatus", "2");

        DynamicObject[] found = HRPIBaseLocationResposity.queryEffectBaseLocation(Collections.singletonList(employee));

        assertEquals(1, found.length);
        assertEquals(effective, found[0].getLong("id"));
        assertEquals(city, found[0].getLong("location.city.id"));
        // The non-current history record comes back here, so the id lookup applies no version or
        // status filter.
        assertEquals(2, HRPIBaseLocationResposity.queryById(Arrays.asList(effective, history)).length);
    }
}
