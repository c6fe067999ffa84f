/*
 * Checks that an entity's inherit chain is read from the inheritpath of its bos_formmeta record.
 * That field holds ids of other form records, which come back as their form numbers, in order. The
 * store is reset first, and each save returns the id of the record it creates.
 */
package kd.hrmp.hrpi.business.tools;

import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;

class BosFormMetaUtilTest {

    @Test
    void inheritChainMapsThePathsIdsToFormNumbers() {
        EntityStore.reset();
        long base = save("bos_formmeta", "number", "hrpi_base");
        long middle = save("bos_formmeta", "number", "hrpi_middle");
        // Here inheritpath is "<base id>,<middle id>", so the expected chain is hrpi_base then
        // hrpi_middle.
        save("bos_formmeta", "number", "hrpi_card", "inheritpath", base + "," + middle);
        save("bos_formmeta", "number", "hrpi_root");

        assertEquals(Arrays.asList("hrpi_base", "hrpi_middle"), BosFormMetaUtil.getInheritChainByEntityNumber("hrpi_card"));
        // A form record with no inheritpath gives an empty list, not null.
        assertTrue(BosFormMetaUtil.getInheritChainByEntityNumber("hrpi_root").isEmpty());
    }
}
