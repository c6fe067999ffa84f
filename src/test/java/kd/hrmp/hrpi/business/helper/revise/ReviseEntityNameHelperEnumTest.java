/*
 * Checks the static lookups of ReviseEntityNameHelperEnum. Names are translated between the base
 * entity, its revise entity and its log entity, and each lookup is keyed by base or revise name.
 * Per-entity order-by text, page names and compare-exclude and tree field lists are read by base
 * name. An empty string, not null, comes back for names the enum does not know.
 */
package kd.hrmp.hrpi.business.helper.revise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReviseEntityNameHelperEnumTest {

    @Test
    void lookupsMapBaseReviseAndLogNamesAndUnknownNamesGiveEmpty() {
        assertEquals("hspm_revempentrellog", ReviseEntityNameHelperEnum.getLogEntityNameByBaseEntityName("hrpi_empentrel"));
        assertEquals("hspm_revbaselocation", ReviseEntityNameHelperEnum.getEntityNameByBaseEntityName("hrpi_baselocation"));
        assertEquals("hrpi_trialperiod", ReviseEntityNameHelperEnum.getBaseEntityNameByReviseEntityName("hspm_revtrialperiod"));
        // The log lookup works from the revise name as well as the base name, so either key
        // reaches the same log entity.
        assertEquals("hspm_revempposlog", ReviseEntityNameHelperEnum.getLogEntityNameByReviseEntityName("hspm_revempposorgrel"));
        assertEquals("startdate desc,enddate desc,bsed desc", ReviseEntityNameHelperEnum.getReviseOrderByByBaseEntityName("hrpi_empjobrel"));
        assertEquals("职业信息", ReviseEntityNameHelperEnum.getPageNameByBaseEntityName("hrpi_empentrel"));
        // An entity that is known but has no page name also gives "", so callers cannot use "" to
        // tell an unknown entity from a known one.
        assertEquals("", ReviseEntityNameHelperEnum.getPageNameByBaseEntityName("hrpi_empjobrel"));
        assertEquals("", ReviseEntityNameHelperEnum.getEntityNameByBaseEntityName("hrpi_unknown"));
        assertEquals("", ReviseEntityNameHelperEnum.getBaseEntityNameByReviseEntityName("hspm_unknown"));
    }

    @Test
    void fieldListsAreKeyedByBaseNameAndExcludesAreSortedWithTheCommonFields() {
        List<String> excludes = ReviseEntityNameHelperEnum.getCompareExcludeFieldList("hrpi_trialperiod");
        // The first five entries are the shared common fields in sorted order, ahead of the
        // entity's own fields.
        assertEquals(Arrays.asList("boid", "bred", "brfd", "brled", "bsed"), excludes.subList(0, 5));
        // The entity's own fields are only checked for membership, since their position in the
        // list is not fixed by this test.
        assertTrue(excludes.containsAll(Arrays.asList("regcomment", "iscurrentversion")));
        assertEquals(Arrays.asList("startdate", "enddate", "location"), ReviseEntityNameHelperEnum.getTreeFieldList("hrpi_baselocation"));
    }
}
