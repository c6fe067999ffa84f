/*
 * Routes a mixed list of charge person requests to the strategy for each operatetype code: "0"
 * add, "1" remove, "2" modify, "3" discard. The caller builds the context with the list and may
 * call validParam to check removal requests. It then calls setChargePerson, which groups the
 * requests by code, runs each group through its strategy and merges the returned ids.
 * setChargePerson does not call validParam itself.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;

public class ChargePersonServiceContext implements HRPIChargePersonConstants {

    private final static Log logger = LogFactory.getLog(ChargePersonServiceContext.class);

    /**
     * Holds one strategy instance per code, created with the context and reused for every
     * setChargePerson call on it.
     */
    private Map<String, ChargePersonService> chargePersonServiceMap = Maps.newHashMapWithExpectedSize(16);

    private List<Map<String, Object>> chargePersonParam;

    private void initServiceMap(){
        chargePersonServiceMap.put("0", new AddChargePersonStrategy());
        chargePersonServiceMap.put("1", new RemoveChargePersonStrategy());
        chargePersonServiceMap.put("2", new ModifyChargePersonStrategy());
        chargePersonServiceMap.put("3", new DiscardChargePersonStrategy());
    }

    public ChargePersonServiceContext(List<Map<String, Object>> chargePersonParam) {
        this.chargePersonParam = chargePersonParam;
        initServiceMap();
    }

    /**
     * Only removal requests are checked. The message of the first failing one is returned, and an
     * empty string means all passed.
     */
    public String validParam(){
        String errMsg = "";
        for(Map<String, Object> param : chargePersonParam){
            String operateType = (String) param.get("operatetype");
            if("1".equals(operateType)){ // 为移除操作时，校验生效日期
                Object effDt = param.get("effdt");
                errMsg = effDtValid(effDt);
                if(!HRStringUtils.isEmpty(errMsg)){
                    return errMsg;
                }
            }
        }
        return errMsg;
    }

    /**
     * Requests with no operatetype are dropped, and codes with no strategy are skipped without
     * notice. The groups come from a hash map, so the strategies run in no fixed order.
     */
    public List<Long> setChargePerson(){
        Map<String, List<Map<String, Object>>> operateTypeGroupMap = chargePersonParam.stream().filter(param ->
            param.get("operatetype") != null).collect(Collectors.groupingBy(param -> (String) param.get("operatetype")));
        List<Long> result = Lists.newArrayListWithExpectedSize(16);
        logger.info("ChargePersonServiceContext setChargePerson operateTypeGroupMap size:{}", operateTypeGroupMap.size());
        operateTypeGroupMap.forEach((operateType, params) -> {
            ChargePersonService chargePersonService = chargePersonServiceMap.get(operateType);
            if(chargePersonService != null){
                logger.info("ChargePersonServiceContext chargePersonService type:{}", chargePersonService.getClass().getName());
                List<Long> ids = chargePersonService.setChargePerson(params);
                if(!CollectionUtils.isEmpty(ids)){
                    result.addAll(ids);
                }
            }
        });
        return result;
    }

    /**
     * Fails when effdt is missing or falls after today's date as produced by dateFormatDate; a
     * value that is not a Date fails the cast.
     */
    private String effDtValid(Object effDt) {
        if(effDt == null) return ResManager.loadKDString("生效日期不能为空", "ChargePersonServiceContext_1", "hrmp-hrpi-business", new Object[0]);
        Date today = HRDateTimeUtils.dateFormatDate(new Date());
        if(((Date)effDt).after(today)){
            return ResManager.loadKDString("失效日期必须早于或等于当前日期。", "ChargePersonServiceContext_2", "hrmp-hrpi-business", new Object[0]);
        }
        return "";
    }
}
