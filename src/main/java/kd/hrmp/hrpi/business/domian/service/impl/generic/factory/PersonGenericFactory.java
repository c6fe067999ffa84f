/*
 * Picks the executor for a generic operation and registers, per entity number, the save rule
 * service, the validation service and the redundancy relates. Executors and rule services reach
 * each other through this class. The save executor asks it for each entity's rule and validate
 * service, and one context object built here is shared by the executor and those services.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.hrmp.hrpi.business.domian.service.generic.execute.IPersonGenericExecuteService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.execute.PersonGenericDeleteExecuteServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.execute.PersonGenericSaveExecuteServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiEmpentrelGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiEmployeeGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiEmporgrelallGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiPernontspropGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiPerserlenGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.PersonGenericSaveRuleNonTimeService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.PersonGenericSaveRuleTimeService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiPreworkexpGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.PersonGenericSaveNonTimeValidateServiceImpl;
import kd.hrmp.hrpi.common.generic.context.PersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDeleteEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * 通用服务处理器工厂，同时登记各实体的规则类、校验类与冗余关系。
 * Entities without a rule class of their own use the time-series template when they have
 * iscurrentversion, otherwise the non-time-series one.
 */
public class PersonGenericFactory {

    /**
     * The three maps are filled once in the static block, and the methods here only read them.
     */
    private static final Map<String, PersonGenericSaveRuleNonTimeService> RULE_SERVICE_MAP = new HashMap<>(16);
    private static final Map<String, PersonGenericSaveNonTimeValidateServiceImpl> VALIDATE_SERVICE_MAP = new HashMap<>(16);
    private static final Map<String, List<PersonGenericRedundancyRelate>> REDUNDANCY_RELATE_MAP = new HashMap<>(16);
    /**
     * Both templates are declared as the non-time-series base type so getRuleService can return
     * either. One shared instance serves every entity that falls back to it.
     */
    private static final PersonGenericSaveRuleNonTimeService TIME_RULE_SERVICE = new PersonGenericSaveRuleTimeService();
    private static final PersonGenericSaveRuleNonTimeService NON_TIME_RULE_SERVICE = new PersonGenericSaveRuleNonTimeService();
    private static final PersonGenericSaveNonTimeValidateServiceImpl VALIDATE_SERVICE = new PersonGenericSaveNonTimeValidateServiceImpl();

    static {
        // Registered rule classes take precedence over the metadata fallback in getRuleService.
        RULE_SERVICE_MAP.put("hrpi_empentrel", HrpiEmpentrelGenericSaveRuleServiceImpl.getInstance());
        RULE_SERVICE_MAP.put("hrpi_emporgrelall", HrpiEmporgrelallGenericSaveRuleServiceImpl.getInstance());
        RULE_SERVICE_MAP.put("hrpi_perserlen", HrpiPerserlenGenericSaveRuleServiceImpl.getInstance());
        RULE_SERVICE_MAP.put("hrpi_pernontsprop", HrpiPernontspropGenericSaveRuleServiceImpl.getInstance());
        RULE_SERVICE_MAP.put("hrpi_employee", HrpiEmployeeGenericSaveRuleServiceImpl.getInstance());
        // This is the only entity with its own validation class; all others share
        // VALIDATE_SERVICE.
        VALIDATE_SERVICE_MAP.put("hrpi_preworkexp", HrpiPreworkexpGenericSaveValidateServiceImpl.getInstance());
        // 任职经历的组织、岗位等冗余到全部任职关系（按任职经历的业务id关联）
        List<PersonGenericRedundancyRelate> emporgrelallRelates = new ArrayList<>();
        for (String field : new String[]{"postype", "position", "adminorg", "variationtype", "company", "stdposition"}) {
            // Each of the six fields gets its own relate entry, with the same field name on the
            // source and target side.
            emporgrelallRelates.add(new PersonGenericRedundancyRelate("hrpi_empposorgrel", "boid", field, "hrpi_emporgrelall", "empposorgrel", field));
        }
        REDUNDANCY_RELATE_MAP.put("hrpi_empposorgrel", emporgrelallRelates);
    }

    private PersonGenericFactory() {
    }

    public static IPersonGenericExecuteService createGenericService(IPersonGenericEntity personGenericEntity, PersonGenericOperateTypeEnums operateTypeEnums) {
        // The entity is cast to the delete type, so a save entity passed with a delete type fails
        // with ClassCastException.
        if (PersonGenericOperateTypeEnums.DELETEBATCH == operateTypeEnums || PersonGenericOperateTypeEnums.DISCARDBATCH == operateTypeEnums) {
            return new PersonGenericDeleteExecuteServiceImpl(new PersonGenericContext<>((PersonGenericDeleteEntity) personGenericEntity, operateTypeEnums));
        }
        // Every other type, including VALIDATE, goes to the save executor.
        return new PersonGenericSaveExecuteServiceImpl(new PersonGenericContext<>((PersonGenericSaveEntity) personGenericEntity, operateTypeEnums));
    }

    public static PersonGenericSaveRuleNonTimeService getRuleService(String entityNumber) {
        PersonGenericSaveRuleNonTimeService ruleService = RULE_SERVICE_MAP.get(entityNumber);
        if (null != ruleService) {
            return ruleService;
        }
        // For example, an unregistered entity that has iscurrentversion gets the time-series
        // template, and one without it gets the non-time-series template.
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("iscurrentversion")
                ? TIME_RULE_SERVICE : NON_TIME_RULE_SERVICE;
    }

    public static PersonGenericSaveNonTimeValidateServiceImpl getValidateService(String entityNumber) {
        return VALIDATE_SERVICE_MAP.getOrDefault(entityNumber, VALIDATE_SERVICE);
    }

    public static List<PersonGenericRedundancyRelate> getRedundancyRelates(String entityNumber) {
        // Unregistered entities get an immutable empty list, so callers can iterate the result but
        // not add to it.
        return REDUNDANCY_RELATE_MAP.getOrDefault(entityNumber, Collections.emptyList());
    }
}
