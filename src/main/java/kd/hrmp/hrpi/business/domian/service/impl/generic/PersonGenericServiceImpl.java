/*
 * Serves as the entry point for batch operations on person data: save, validate, delete, standard
 * save, discard and version revise. Each public method passes the parameter map to run along with
 * an entity factory and an operation type. run checks that the data is non-empty, builds the
 * entity, rejects duplicate entity numbers, and lets the executor from PersonGenericFactory do the
 * work. Every exception becomes a PersonGenericResult.exception map, so callers always get a map
 * back. After a successful save batch or delete batch, sendToHRMP publishes a message that lists
 * the affected ids per entity together with a change-type number.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.domian.service.generic.execute.IPersonGenericExecuteService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericFactory;
import kd.hrmp.hrpi.common.IHRPIActionConstants;
import kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDeleteEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDiscardEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.generic.result.PersonGenericResult;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.time.StopWatch;

/**
 * 通用服务接口实现类
 */
public class PersonGenericServiceImpl implements IPersonGenericService {

    private static final Log LOGGER = LogFactory.getLog(PersonGenericServiceImpl.class);
    /**
     * volatile makes the published instance visible to threads that read it without taking the
     * lock during double-checked locking.
     */
    private static volatile IPersonGenericService PERSONGENERICSERVICE;

    /**
     * Shared helper on hbss_actiontype, used only to turn an action type id into its number.
     */
    private static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_actiontype");
    private static final char SEMICOLON = ';';

    /**
     * Construction errors are logged rather than thrown, so this can return null; the field then
     * stays null, and the next call tries again.
     */
    public static IPersonGenericService getInstance() {
        try {
            if (null == PERSONGENERICSERVICE) {
                //双重校验，提供并发安全
                synchronized (PersonGenericServiceImpl.class) {
                    if (null == PERSONGENERICSERVICE) {
                        try {
                            PERSONGENERICSERVICE = new PersonGenericServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check," +
                                    "new-PersonGenericServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check," +
                                    "new-PersonGenericServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check," +
                    "PersonGenericServiceImpl-getInstance()-fail", t);
        }
        return PERSONGENERICSERVICE;
    }

    /**
     * 批量数据保存
     *
     * @param paramMap 入参Map
     * @return 结果Map
     */
    @Override
    public Map<String, Object> saveBatch(Map<String, Object> paramMap) {
        LOGGER.info("PersonGenericService#saveBatch run execute.");
        return run(paramMap, PersonGenericSaveEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.SAVEBATCH);
    }

    /**
     * 批量数据校验
     *
     * @param paramMap 入参Map
     * @return 结果Map
     */
    @Override
    public Map<String, Object> validate(Map<String, Object> paramMap) {
        LOGGER.info("PersonGenericService#validate run execute.");
        // Uses the same entity factory as saveBatch; only the operation type differs.
        return run(paramMap, PersonGenericSaveEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.VALIDATE);
    }


    /**
     * 批量数据删除
     *
     * @param paramMap 入参Map
     * @return 结果Map
     */
    @Override
    public Map<String, Object> deleteBatch(Map<String, Object> paramMap) {
        LOGGER.info("PersonGenericService#deleteBatch run execute.");
        // Delete data is parsed by PersonGenericDeleteEntity, whose items carry entityNumber and
        // boIdList, which sendToHRMP reads.
        return run(paramMap, PersonGenericDeleteEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.DELETEBATCH);
    }

    /**
     * 批量数据调用标准保存接口
     *
     * @param paramMap 入参Map
     * @return 结果Map
     */
    @Override
    public Map<String, Object> saveBatchStandard(Map<String, Object> paramMap) {
        LOGGER.info("PersonGenericService#saveBatchStandard run execute.");
        return run(paramMap, PersonGenericSaveEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.SAVEBATCHSTANDARD);
    }

    @Override
    public Map<String, Object> discardBatch(Map<String, Object> paramMap) {
        LOGGER.info("PersonGenericService#discardBatch run execute.");
        // Discard and version revise fall into sendToHRMP's else branch, so they publish no
        // message.
        return run(paramMap, PersonGenericDiscardEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.DISCARDBATCH);
    }

    @Override
    public Map<String, Object> reviseVersionBatch(Map<String, Object> paramMap) {
        LOGGER.info("PersonGenericService#reviseVersionBatch run execute.");
        return run(paramMap, PersonGenericSaveEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.REVISEVERSIONBATCH);
    }

    private Map<String, Object> run(final Map<String, Object> paramMap,
                                    final Function<Map<String, Object>, IPersonGenericEntity> func,
                                    final PersonGenericOperateTypeEnums operateTypeEnums) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Logging sits in its own try so that a failure while filtering private fields cannot stop
        // the operation.
        try {
            LOGGER.info("PersonGenericServiceImpl run begin, " +
                            "the operateTypeEnums is {}, the actionId is {}, the paramMap is {}",
                    operateTypeEnums.name(),
                    paramMap.get("chgActionId"),
                    LogPrivacyUtil.filterPrivacyProp(paramMap));
        } catch (Exception e) {
            LOGGER.warn(e);
        }
        try {
            // 对数据进行校验
            validateData(paramMap);
            // 构造实体类
            IPersonGenericEntity personGenericEntity = func.apply(paramMap);
            List<String> entityNumberList = personGenericEntity.getEntityNumberList();
            // 校验实体编码
            validateEntity(entityNumberList);
            // 初始化处理器
            IPersonGenericExecuteService genericService = PersonGenericFactory
                    .createGenericService(personGenericEntity, operateTypeEnums);
            // 执行
            genericService.execute();
            Map<String, Object> result = genericService.result();
            // The result must hold a boolean "success". Only a successful run publishes a message.
            // If publishing throws KDBizException, the catch below returns an exception result
            // even though execute has already run.
            boolean success = (boolean) result.get("success");
            if (!success) {
                LOGGER.error("PersonGenericServiceImpl run result:{}", SerializationUtils.toJsonString(result));
            }else{
                sendToHRMP(paramMap, operateTypeEnums);
            }
            return result;
        } catch (KDBizException e) {
            // 异常留存
            LOGGER.error("PersonGenericService#run execute error! the KDBizException is", e);
            // The business exception's own message is passed to the caller, while any other
            // exception gets the generic localized message.
            return PersonGenericResult.exception(e.getMessage());
        } catch (Exception e) {
            // 异常留存
            LOGGER.error("PersonGenericService#run execute error! the exception is", e);
            return PersonGenericResult.exception(ResManager.loadKDString("通用服务接口异常。", "HRPIPersonGenericService_3",
                    "hrmp-hrpi-business", new Object[0]));
        } finally {
            // Runs on every path, so elapsed milliseconds are logged for success, failure and
            // exception alike.
            stopWatch.stop();
            LOGGER.info("PersonGenericService#run execute time is: {} ms.", stopWatch.getTime());
        }
    }

    private void sendToHRMP(Map<String, Object> paramMap, PersonGenericOperateTypeEnums operateTypeEnums) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) paramMap.get("data");
        Map<String, List<Long>> listMap;
        Map<String, Object> messageParams = new HashMap<>(16);
        try {
            if (PersonGenericOperateTypeEnums.SAVEBATCH == operateTypeEnums) {
                // Each data item must hold a DynamicObjectCollection under "hisDyns". Ids are
                // grouped by entity extend name, using boid when it is positive and otherwise id;
                // for example, boid 0 with id 55 yields 55.
                listMap = data.stream().
                        flatMap(map -> ((DynamicObjectCollection) map.get("hisDyns")).stream()).
                        collect(Collectors.groupingBy(dy -> dy.getDataEntityType().getExtendName(), Collectors.mapping(dy -> dy.getLong("boid") > 0 ? dy.getLong("boid") : dy.getLong("id"), Collectors.toList())));
                messageParams.put("actionId", IHRPIActionConstants.ADD_UPDATE);
                messageParams.put("msgTitle", "send msg to integration when saveBach invoked");
                messageParams.put("msgPubNo", "MP20230814001099");
            } else if (PersonGenericOperateTypeEnums.DELETEBATCH == operateTypeEnums) {
                // Groups by entityNumber and concatenates the boIdList lists. For example, items
                // [1,2] and [3] for the same entity give [1,2,3]. Each merge builds a new list, so
                // the shared identity list is never changed.
                listMap = data.stream().collect(Collectors.groupingBy(map -> (String) map.get("entityNumber"), Collectors.mapping(map -> (List<Long>) map.get("boIdList"), Collectors.reducing(new ArrayList<>(), (list1, list2) -> {
                    List<Long> merged = new ArrayList<>(list1);
                    merged.addAll(list2);
                    return merged;
                }))));

                messageParams.put("actionId", IHRPIActionConstants.DELETE);
                messageParams.put("msgTitle", "send msg to integration when deleteBatch invoked");
                messageParams.put("msgPubNo", "MP20230816001100");
            } else {
                LOGGER.info("either save or delete , don't need to sync ");
                return;
            }
        } catch (Exception exception) {
            LOGGER.error("map data occur exception : ", exception);
            throw new KDBizException("occur exception when packaging params of listMap for sending HRMP");
        }

        Map<String, Object> param = Maps.newHashMap();
        String variationtype = null;
        Object paramActionTypeNumber = paramMap.get("actionTypeNumber");
        // An explicit actionTypeNumber takes priority over anything read from the records.
        if (null != paramActionTypeNumber && HRStringUtils.isNotEmpty(paramActionTypeNumber.toString())) {
            variationtype = paramActionTypeNumber.toString();
        } else if (data != null && PersonGenericOperateTypeEnums.DELETEBATCH != operateTypeEnums) {
            Optional<DynamicObject> optional = data.stream().filter(map -> ((Collection) map.get("hisDyns")).stream().anyMatch(dy -> "hrpi_empposorgrel".equals(((DynamicObject) dy).getDataEntityType().getExtendName()))).map(map -> (Collection<DynamicObject>) map.get("hisDyns")).flatMap(Collection::stream).filter(dy -> "1".equals(dy.get("businessstatus"))).findFirst();
            // variationtype may come as a String id, a Long id or a DynamicObject; ids are
            // resolved to a number through hbss_actiontype.
            Object actionType = optional.map(dynamicObject -> dynamicObject.get("variationtype")).orElse(null);
            if (null != actionType) {
                if (actionType instanceof String && HRStringUtils.isNotEmpty(actionType.toString())) {
                    LOGGER.info("actionType instanceof String");
                    //获取异动类型编码（number）
                    try {
                        // A parse or lookup failure is logged and leaves variationtype null; the
                        // Long branch has no such catch.
                        variationtype = getActionTypeByActionTypeId(Long.parseLong(actionType.toString()));
                    } catch (Exception ex) {
                        LOGGER.error("actionTypeId switch number error", ex);
                    }
                } else if (actionType instanceof Long && ((Long) actionType) > 0) {
                    LOGGER.info("actionType instanceof Long");
                    variationtype = getActionTypeByActionTypeId((Long) actionType);
                } else if (actionType instanceof DynamicObject) {
                    LOGGER.info("actionType instanceof DynamicObject");

                    variationtype = ((DynamicObject) actionType).getString("number");
                }
            }
        }

        // variationtype can be null here, and the message is still published.
        param.put("variationtype", variationtype);
        param.put("caller", paramMap.get("caller"));
        param.put("data", listMap);

        // The nanoTime suffix makes message numbers differ between calls.
        messageParams.put("msgNumber", "integration" + System.nanoTime());
        messageParams.put("senderId", RequestContext.get().getCurrUserId());
        messageParams.put("sendTime", new Date());
        // The payload travels as a Base64 string of the serialised param map.
        messageParams.put("params", SerializationUtils.serializeToBase64(param));
        HRProducerServiceHelper.publishAction(messageParams);
        LOGGER.info(String.format("Listen method saveBatch or deleteBatch , send to HRMP when invoke success , the message : %s", JSONObject.toJSONString(messageParams)));
    }

    /**
     * Returns null when no action type exists for the id.
     */
    private String getActionTypeByActionTypeId(Long actionTypeId) {
        DynamicObject actionTypeDy = serviceHelper.queryOne(actionTypeId);
        if (null != actionTypeDy) {
            return actionTypeDy.getString("number");
        }
        return null;
    }

    /**
     * 非空校验
     *
     * @param paramMap 入参map
     */
    private void validateData(Map<String, Object> paramMap) {
        // 参数为空的校验
        List<Map<String, Object>> data = (List<Map<String, Object>>) MapUtils.getObject(paramMap, "data");
        // A null or empty "data" list is rejected before any entity is built.
        if (data == null || data.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("待操作的数据集不能为空。", "HRPIPersonGenericFactory_0", "hrmp-hrpi-business",
                            new Object[0]));
        }
    }

    /**
     * 校验实体是否重复
     *
     * @param entityNumberList 实体编码
     */
    private void validateEntity(List<String> entityNumberList) {

        // Groups identical numbers together, so fewer keys than items means a duplicate. For
        // example, [a,b,a] gives two keys against three items, and the message lists "a;".
        Map<String, List<String>> entityNumberMap = entityNumberList.stream()
                .collect(Collectors.groupingBy(s -> s));
        if (entityNumberMap.size() < entityNumberList.size()) {
            // 找出重复编码，进行提示
            StringBuilder errMsg = new StringBuilder();
            for (List<String> entityNumbers : entityNumberMap.values()) {
                if (entityNumbers.size() > 1) {
                    String errEntityNumber = entityNumbers.get(0);
                    errMsg.append(errEntityNumber).append(SEMICOLON);
                }
            }
            throw new KDBizException(String.format(
                    ResManager.loadKDString("实体“%s” 的数据存在多个不同的数据集，请先将数据进行合并处理。", "HRPIPersonGenericFactory_1",
                            "hrmp-hrpi-business", new Object[0]),
                    errMsg.toString()));
        }
    }
}
