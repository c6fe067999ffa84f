package kd.hrmp.hrpi.business;

import static kd.hrmp.hrpi.business.StoreRecords.save;

import java.util.Date;

import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

/**
 * Records for the tests of org heads and superiors, put into the stand-in store.
 */
public final class ChargeTestData {

    public static final Date MAX = HRBaseUtils.getMaxEndDate();

    private ChargeTestData() {
    }

    /** Today plus the given number of days, at midnight. */
    public static Date day(int offset) {
        return new Date(DateUtil.getCurrentDate().getTime() + offset * 86_400_000L);
    }

    public static long org(String number) {
        return save("haos_adminorghr", "number", number, "name", "org " + number);
    }

    public static long person(String number) {
        return save("hrpi_person", "number", number, "name", "person " + number);
    }

    /** An employee in the labour-relation status period prd (1010 in service). */
    public static long employee(long person, long prd) {
        long status = save("hbss_laborrelstatus", "labrelstatusprd", prd);
        return save("hrpi_employee", "person", person, "laborrelstatus", status);
    }

    /** A current, effective record of the person in the org, running from 100 days ago. */
    public static long depemp(long person, long org) {
        return save("hrpi_depemp", "person", person, "adminorg", org, "employee", employee(person, 1010L),
                "startdate", day(-100), "enddate", MAX, "iscurrentversion", "1", "datastatus", "1");
    }

    public static long charge(long org, long depemp, Date effdt, Date leffdt, String ismain, String datastatus) {
        return save("hrpi_chargeperson", "adminorg", org, "chargeperson", depemp, "effdt", effdt, "leffdt", leffdt,
                "ismain", ismain, "datastatus", datastatus);
    }

    /** coopOrg becomes the cooperating org of org. */
    public static void coop(long org, long coopOrg) {
        save("haos_orgteamcooprel", "orgteam", org, "cooporgteam", coopOrg, "cooptype", 1010L, "bsed", day(-100), "bsled", MAX);
    }
}
