/*
 * Checks the switches read from hpfs_devconfig records keyed by businesskey. Both switches are off
 * and getBusinessValue is "" while no record exists. With "TRUE" saved under both keys,
 * useOldBosUserConfigOn turns on but configOn stays off. configOn turns on only after a
 * person_model_switch record with lowercase "true" is added.
 */
package kd.hrmp.hrpi.business.tools;

import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;

class PersonModelConfigUtilTest {

    @Test
    void switchesReadTheDevConfigAndDefaultToOff() {
        // This class has no @BeforeEach, so the test clears the shared store itself before
        // asserting the defaults.
        EntityStore.reset();
        assertFalse(PersonModelConfigUtil.configOn());
        assertFalse(PersonModelConfigUtil.useOldBosUserConfigOn());
        // With no config record the value is an empty string rather than null.
        assertEquals("", PersonModelConfigUtil.getBusinessValue());

        save("hpfs_devconfig", "businesskey", "person_model_switch", "businessvalue", "TRUE");
        save("hpfs_devconfig", "businesskey", "hpfs_use_old_bos_user", "businessvalue", "TRUE");

        // The uppercase "TRUE" that turns on the old-user switch does not turn on configOn.
        assertFalse(PersonModelConfigUtil.configOn());
        assertTrue(PersonModelConfigUtil.useOldBosUserConfigOn());
        assertEquals("TRUE", PersonModelConfigUtil.getBusinessValue());
        // This adds a second person_model_switch record rather than replacing the first one.
        save("hpfs_devconfig", "businesskey", "person_model_switch", "businessvalue", "true");
        assertTrue(PersonModelConfigUtil.configOn());
    }
}
