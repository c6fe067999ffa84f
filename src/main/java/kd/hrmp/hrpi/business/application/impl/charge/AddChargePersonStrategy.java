/*
 * Turns a batch of add requests into new hrpi_chargeperson records. setChargePerson first drops
 * requests that clash with records already loaded for the same adminorg and depemp pair.
 * getChargePersonByPersonAndAdminOrg runs the query and isOverlap compares the date ranges. It
 * then looks up one pernontsprop per person and fills a fresh record for each surviving request,
 * using ids generated in advance, before handing the records to chargeApplication. Records flagged
 * for syncing also go to the user sync service, and the ids of everything in the inherited
 * chargePersonList are returned.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

public class AddChargePersonStrategy extends AbstractChargePersonStrategy {

    protected final static Log logger = LogFactory.getLog(AddChargePersonStrategy.class);

    @Override
    public List<Long> setChargePerson(List<Map<String, Object>> chargePersonParam) {
        // An empty or null request list skips all work, so the returned ids come only from
        // whatever chargePersonList already holds.
        if (!CollectionUtils.isEmpty(chargePersonParam)) {
            // 过滤掉与该组织下已有相同负责人信息的时间区间重叠的数据
            List<Map<String, Object>> resultChargePersonParam = filterRepeatChargePerson(chargePersonParam);
            // If every request clashed with an existing range, nothing is saved or synced and an
            // empty list is returned.
            if(resultChargePersonParam == null || resultChargePersonParam.size() == 0){
                return Lists.newArrayListWithExpectedSize(0);
            }

            Set<Long> personIds = resultChargePersonParam.stream().map(param -> (Long) param.get("person")).collect(Collectors.toSet());
            DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontsprops(new ArrayList<>(personIds));
            // Keyed by person id; if two property records share a person the first one wins, and a
            // person with none gets null as pernontsprop below.
            Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr).collect(Collectors.toMap(perNonTsProp -> perNonTsProp.getLong("person.id"), perNonTsProp -> perNonTsProp, (o1, o2) -> o1));

            // Ids are generated in one batch sized to the filtered list, so ids[i] pairs with the
            // i-th surviving request through the counter i.
            long[] ids = ORM.create().genLongIds("hrpi_chargeperson", resultChargePersonParam.size());
            int i = 0;
            for (Map<String, Object> param : resultChargePersonParam) {
                DynamicObject chargePerson = chargePersonRepository.getServiceHelper()
                    .generateEmptyDynamicObject();
                chargePerson.set("id", ids[i]);
                chargePerson.set("adminorg", param.get("adminorg"));
                chargePerson.set("effdt", param.get("effdt"));
                Object leffdtObject = param.get("leffdt");
                // An open-ended request gets the maximum end date, the same default
                // filterRepeatChargePerson used when comparing ranges.
                if(Objects.nonNull(leffdtObject)){
                    chargePerson.set("leffdt", leffdtObject);
                }else {
                    chargePerson.set("leffdt", HRBaseUtils.getMaxEndDate());
                }

                Long personId = (Long) param.get("person");
                chargePerson.set("chargeperson", param.get("depemp"));
                chargePerson.set("pernontsprop", perNonTsPropInfoMap.get(personId));
                chargePerson.set("changesource", param.get("changesource"));
                chargePerson.set("isagencycharge", "0");
                Object ismain = param.get("ismain");
                // ismain defaults to "1" when absent, while isagencycharge is always "0" for
                // records built here.
                chargePerson.set("ismain", ismain == null ? "1" : ismain);
                chargePerson.set("creator", RequestContext.get()
                        .getCurrUserId());
                chargePerson.set("explain", param.get("explain"));
                chargePersonList.add(chargePerson);
                // Syncing is on unless the request says otherwise; a value that is not a Boolean
                // fails the cast.
                if ((Boolean) param.getOrDefault("isSynChargeToUser", true)) {
                    // 是否同步负责人信息到人员用户信息
                    synChargeToUserList.add(chargePerson);
                }
                i++;

            }
            // The built records go along with the unfiltered request list, not the filtered one.
            chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, chargePersonParam, false));
            logger.info("AddChargePersonStrategy.setChargePerson.synChargeToUserList isEmpty = {}", CollectionUtils.isEmpty(synChargeToUserList));
            if(!CollectionUtils.isEmpty(synChargeToUserList)){
                HRPIServiceFactory.synChargeToUserService.addCharge(synChargeToUserList);
            }
        }
        return chargePersonList.stream().map(chargePerson-> chargePerson.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Keeps a request unless an already loaded record for the same adminorg and depemp pair has an
     * overlapping date range. For example, an existing range from day 1 to day 10 and a request
     * from day 5 with no leffdt overlap, so that request is dropped. A request with no matching
     * pair is always kept.
     */
    private List<Map<String, Object>> filterRepeatChargePerson(List<Map<String, Object>> chargePersonParam){
        List<Map<String, Object>> resultChargePersonParam = Lists.newArrayListWithExpectedSize(chargePersonParam.size());

        // 从数据库中查询负责人信息
        DynamicObject[] chargePersonArrFromDb = getChargePersonByPersonAndAdminOrg(chargePersonParam);
        // With nothing loaded there is nothing to clash with, so the input list itself is
        // returned.
        if(chargePersonArrFromDb == null || chargePersonArrFromDb.length == 0){
            return chargePersonParam;
        }

        // The query matches any listed person against any listed org, so this exact pair key
        // narrows the results; only the first loaded record per pair is compared.
        Map<String, DynamicObject> keyVsDynMap = Arrays.stream(chargePersonArrFromDb).collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id")+"-"+dyn.getLong("chargeperson.id"), dyn->dyn, (o1, o2) ->o1));

        for (Map<String, Object> param : chargePersonParam) {
            Long adminOrgId = (Long) param.get("adminorg");
            Long depEmpId = (Long) param.get("depemp");
            String key = adminOrgId + "-" + depEmpId;
            DynamicObject chargePersonDyn = keyVsDynMap.get(key);
            if(Objects.nonNull(chargePersonDyn)){
                // 判断新增的负责人信息时间区间是否与已有的负责人信息重叠
                Object effdtObject = param.get("effdt");
                // A request that matches an existing pair but has no effdt is dropped, while an
                // unmatched request without effdt is still kept.
                if(Objects.isNull(effdtObject)){
                    logger.info("effdt is empty!");
                    continue;
                }
                Date effdt = (Date)effdtObject;
                Date leffdt = new Date();
                Object leffdtObject = param.get("leffdt");
                if (Objects.nonNull(leffdtObject)) {
                    leffdt = (Date) leffdtObject;
                } else {
                    leffdt = HRBaseUtils.getMaxEndDate();
                }
                Date effdtFromDb = chargePersonDyn.getDate("effdt");
                Date leffdtFromDb = chargePersonDyn.getDate("leffdt");
                // An overlap means the request would repeat an existing responsibility in the same
                // period, so it is skipped.
                if(isOverlap(effdt, leffdt, effdtFromDb, leffdtFromDb)){
                    continue;
                }
                resultChargePersonParam.add(param);
            }else{
                resultChargePersonParam.add(param);
            }
        }
        return resultChargePersonParam;
    }

    /**
     * 两个时间区间是否有重叠
     * @param startDate
     * @param endDate
     * @param startDateFromDB
     * @param endDateFromDB
     */
    private boolean isOverlap(Date startDate, Date endDate, Date startDateFromDB, Date endDateFromDB){
        //如果 startDate <= endDateFromDB && endDate >= startDateFromDB
        return !HRDateTimeUtils.dayBefore(endDate, startDateFromDB)
                && !HRDateTimeUtils.dayBefore(endDateFromDB, startDate);
    }

    /**
     * Besides querying, this records each request in the inherited paramMap under its
     * adminorg-depemp key, and a later request with the same pair replaces an earlier one there.
     * Returns null for an empty list, which filterRepeatChargePerson treats as no existing
     * records.
     */
    @Override
    protected DynamicObject[] getChargePersonByPersonAndAdminOrg(List<Map<String, Object>> chargePersonParam) {
        if(CollectionUtils.isEmpty(chargePersonParam)) return null;
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
        for(Map<String, Object> param : chargePersonParam){
            Long adminOrgId = (Long) param.get("adminorg");
            Long depEmpId = (Long) param.get("depemp");
            adminOrgIds.add(adminOrgId);
            depEmpIds.add(depEmpId);
            paramMap.put(adminOrgId+"-"+depEmpId, param);
        }
        return chargePersonRepository.loadEffingByPersonAndAdminOrg(depEmpIds, adminOrgIds);
    }
}
