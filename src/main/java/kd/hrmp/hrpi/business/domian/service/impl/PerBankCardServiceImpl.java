/*
 * Creates, modifies and deletes personal bank card records of the hrpi_perbankcard entity from
 * lists of field maps. Reference fields in the maps use "field.id" keys. Adds build empty objects
 * with the caller's ids, fill them from the maps and run the "save" operation. Modifies load the
 * current, undeleted records into an id-to-record map, copy each into a new object with a freshly
 * generated id, refill it from its map and submit a history-model version change along with
 * attachments. The *Result variants first validate the maps, drop failing rows from a copied list
 * and merge the errors into the returned result.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelAttachController;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.IPerBankCardService;

/**
 * Holds no per-call state in fields; every method builds its own service helpers, so one shared
 * instance can serve all callers.
 */
public class PerBankCardServiceImpl implements IPerBankCardService {

    private static Log LOGGER = LogFactory.getLog(PerBankCardServiceImpl.class);
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile IPerBankCardService PERBANKCARDSERVICE;
    /**
     * Property names skipped when collecting required and reference fields, so callers are never
     * asked to supply these system-maintained values.
     */
    private static final List<String> IGNORESYSLIST = Arrays.asList("multilanguagetext", "disabler", "creator", "createtime", "modifier", "modifiertime",
            "modifytime", "vid", "sourcevid", "firstbsed", "changebsed", "ismodify", "brfd", "changedescription", "hisversion", "initstatus",
        "initbatch", "initdatasource");

    private static final String HRPI_PERBANKCARD = "hrpi_perbankcard";

    /**
     * Uses double-checked locking. If construction throws, the error is logged and null is
     * returned; because the field stays null, the next call tries again.
     */
    public static IPerBankCardService getInstance(){
        try{
            if(null==PERBANKCARDSERVICE) {
                synchronized(PerBankCardServiceImpl.class) {
                    if(null==PERBANKCARDSERVICE) {
                        try {
                            PERBANKCARDSERVICE = new PerBankCardServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-PerBankCardServiceImpl()-success");
                        }
                        catch(Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-PerBankCardServiceImpl()-fail", t);
                        }
                    }
                }
            }
        }
        catch(Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,PerBankCardServiceImpl-getInstance()-fail", t);
        }
        return PERBANKCARDSERVICE;
    }


    @Override
    public boolean deletePerBankCard(Boolean isHasRight, List<Map<String, Object>> mapList) {
        DynamicObject[] perBankCardObjs = getPerBankCardDeleteObjs(mapList);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(isHasRight));
        OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_delete",
            HRPI_PERBANKCARD, perBankCardObjs, operateOption);
        return operationResult.isSuccess();
    }


    @Override
    public boolean addPerBankCard(List<Map<String, Object>> mapList) {
        DynamicObject[] perBankCardObjs = getPerBankCardObjs(mapList);
        setDynamicObjectArray(perBankCardObjs, mapList);
        OperateOption operateOption = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", HRPI_PERBANKCARD,
            perBankCardObjs, operateOption);
        return operationResult.isSuccess();
    }


    @Override
    public boolean modifyPerBankCard(List<Map<String, Object>> mapList) {
        Map<Long, DynamicObject> dataMap = new HashMap<>(16);
        List<Map<String, Object>> mapCopyList = new ArrayList<>(mapList);
        checkPerBankCardIsExist(mapCopyList, dataMap);
        if(mapCopyList.isEmpty()){
            return false;
        }
        OperationResult operationResult = getHisVersionChangeResult(mapCopyList, dataMap);
        return operationResult.isSuccess();
    }

    @Override
    public boolean addPerBankCardNoPer(List<Map<String, Object>> mapList) {
        DynamicObject[] perBankCardObjs = getPerBankCardObjs(mapList);
        setDynamicObjectArray(perBankCardObjs, mapList);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", HRPI_PERBANKCARD,
            perBankCardObjs, option);
        return operationResult.isSuccess();
    }

    @Override
    public Map<String, Object> addPerBankCardResult(Map<String, Object> param) {
        if(param == null){
            return ApiResult.toMap(ApiResult.fail("param is null"));
        }
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) param.get("dataList");
        List<Map<String, Object>> mapCopyList = new ArrayList<>(mapList);
        setPerBankCardId(mapCopyList);
        // When "ischeck" is absent, checkSaveData returns an empty result and filters nothing.
        Boolean isCheck = (Boolean) param.getOrDefault("ischeck", Boolean.FALSE);
        OperationResult checkResult = checkSaveData(mapCopyList, isCheck);

        // After checkSaveData, only rows that passed remain, so object i lines up with surviving
        // map i in setDynamicObjectArray.
        DynamicObject[] perBankCardObjs = getPerBankCardObjs(mapCopyList);
        setDynamicObjectArray(perBankCardObjs, mapCopyList);
        OperateOption operateOption = OperateOption.create();
        // The value must be a String, or the cast fails; it defaults to "true".
        operateOption.setVariableValue("ishasright", (String) param.getOrDefault("ishasright", "true"));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", HRPI_PERBANKCARD,
            perBankCardObjs, operateOption);
        // Validation errors sit beside the save outcome. The API wrapper reports success either
        // way, and the real result is carried inside it.
        operationResult.mergeOperateResult(checkResult);
        return ApiResult.toMap(ApiResult.success(operationResult));
    }

    @Override
    public Map<String, Object> modifyPerBankCardResult(Map<String, Object> param) {
        if(param == null){
            return ApiResult.toMap(ApiResult.fail("param is null"));
        }
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) param.get("dataList");
        List<Map<String, Object>> mapCopyList = new ArrayList<>(mapList);
        Map<Long, DynamicObject> dataMap = new HashMap<>(16);
        Boolean isCheck = (Boolean) param.getOrDefault("ischeck", Boolean.FALSE);
        OperationResult checkResult = checkModifyData(mapCopyList, dataMap, isCheck);
        OperationResult operationResult= getHisVersionChangeResult(mapCopyList, dataMap);
        operationResult.mergeOperateResult(checkResult);
        return ApiResult.toMap(ApiResult.success(operationResult));
    }




    /**
     * With an empty list, the fresh OperationResult is returned untouched. Otherwise it builds the
     * new version objects, fetches the attachment map for their ids, runs the version change and
     * uploads the attachments. Success is set only for response code "200", and the history error
     * message is copied otherwise.
     */
    private OperationResult getHisVersionChangeResult(List<Map<String, Object>> mapList,
                                                      Map<Long, DynamicObject> dataMap) {
        OperationResult operationResult = new OperationResult();
        if(!mapList.isEmpty()) {
            DynamicObject[] perBankCardObjs = getPerBankCardModifyObjs(mapList, dataMap);
            setDynamicObjectArray(perBankCardObjs, mapList);
            // These are the ids generated in getPerBankCardModifyObjs, not the caller's original
            // ids, so attachments are gathered for the new version objects.
            Set<Long> idSet = Arrays.stream(perBankCardObjs).map(data -> (Long) data.get("id"))
                .collect(Collectors.toSet());
            HisAttachmentDataBo attachmentBos = getAttachmentBos(idSet);
            HisResponse<VersionChangeRespData> hisResponse = modifyPerBankCardByHisModel(
                perBankCardObjs, attachmentBos.getMapHisAttachmentBos());
            // Runs after the version change whatever code it returned.
            uploadHisAttachment(attachmentBos);
            if("200".equals(hisResponse.getCode())) {
                operationResult.setSuccess(true);
            }else {
                operationResult.setSuccess(false);
                operationResult.setMessage(hisResponse.getErrorMessage());
            }
        }
        return operationResult;
    }

    /**
     * Every map id must be a key in dataMap, which checkPerBankCardIsExist ensures by removing the
     * others. Each stored record is copied except "id" and "sourcevid", then given a new id. Index
     * i of the result pairs with map i.
     */
    private DynamicObject[] getPerBankCardModifyObjs(List<Map<String, Object>> mapList,
                                                     Map<Long, DynamicObject> dataMap) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
        List<DynamicObject> perBankcardList = new ArrayList<>(mapList.size());
        // Generates all the new ids in one call, one per row.
        long[] bankCardIds = DB.genLongIds(HRPI_PERBANKCARD, mapList.size());
        for(int index = 0; index < mapList.size(); index++){
            Map<String, Object> map = mapList.get(index);
            DynamicObject perBankcard = dataMap.get((Long) map.get("id"));
            Set<String> ignoreField = Sets.newHashSet();
            ignoreField.add("id");
            ignoreField.add("sourcevid");
            DynamicObject perBankcardNew = perBankCardServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(perBankcard, perBankcardNew, ignoreField, true);
            perBankcardNew.set("id", bankCardIds[index]);
            perBankcardList.add(perBankcardNew);
        }
        return perBankcardList.toArray(new DynamicObject[0]);
    }



    private DynamicObject[] getPerBankCardDeleteObjs(List<Map<String, Object>> mapList) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
        List<Object> ids = mapList.stream().map(map -> map.get("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids);
        return perBankCardServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }
    /**
     * Sets only the id, taken from the map as is; a missing id leaves null.
     */
    private DynamicObject[] getPerBankCardObjs(List<Map<String, Object>> mapList) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
        DynamicObject[] objs = new DynamicObject[mapList.size()];
        for(int i=0; i<mapList.size(); i++){
            DynamicObject obj = perBankCardServiceHelper.generateEmptyDynamicObject();
            obj.set("id", mapList.get(i).get("id"));
            objs[i] = obj;
        }
        return objs;
    }

    /**
     * objs must be at least as long as mapList and in the same order. Every listed field is
     * overwritten from its map. A missing key therefore writes null, even over values copied from
     * the stored record during a modify.
     */
    private void setDynamicObjectArray(DynamicObject[] objs, List<Map<String, Object>> mapList) {
        for(int i = 0; i < mapList.size(); i++){
            Map<String, Object> map = mapList.get(i);
            objs[i].set("username", map.get("username"));
            // Reference ids must be Long or null, or the cast throws. A null or 0 id yields a null
            // reference.
            objs[i].set("bankdeposit", getDynamicObjectById("bd_bebank", (Long) map.get("bankdeposit.id")));
            List<Long> cardPurposeIds = (List<Long>) map.get("cardpurpose.id");
            // A missing or empty purpose list sets an empty collection, which clears any purposes
            // copied from the stored record.
            if(CollectionUtils.isEmpty(cardPurposeIds)){
                objs[i].set("cardpurpose",new DynamicObjectCollection());
            }else{
                objs[i].set("cardpurpose",
                getMulBaseDataDyColl(HRPI_PERBANKCARD, cardPurposeIds,
                        "cardpurpose","hbss_bankpurpose"));
            }
            objs[i].set("accountrelation",
                getDynamicObjectById("hbss_payrollacrelation", (Long) map.get("accountrelation.id")));
            objs[i].set("bankcardnum", map.get("bankcardnum"));
            objs[i].set("description", map.get("description"));
            objs[i].set("person", getDynamicObjectById("hrpi_person", (Long) map.get("person.id")));
            objs[i].set("employee", getDynamicObjectById("hrpi_employee", (Long) map.get("employee.id")));
            // Stamps the current user as modifier and fixes the init source and status values on
            // every saved or versioned row.
            objs[i].set("modifier", RequestContext.get().getCurrUserId());
            objs[i].set("initdatasource", "0");
            objs[i].set("initstatus", "2");
            objs[i].set("boid", map.get("boid"));
            // uploadAttachment rewrites each attachment map in place (url, uid, entity, panel,
            // owner id) before the same maps are handed to AttachmentServiceHelper.upload. That
            // upload runs inside a TX.requiresNew handle, separate from the later operation.
            List<Map<String, Object>> attachmentData = (List<Map<String, Object>>) map.get("attachment");
            if(!CollectionUtils.isEmpty(attachmentData)){
                uploadAttachment(attachmentData, objs[i].getLong("id"));
                try (TXHandle txHandle = TX.requiresNew()) {
                    Map<String, Object> attachemnts = new HashMap<>(16);
                    attachemnts.put("attachmentpanel",attachmentData);
                    AttachmentServiceHelper.upload(HRPI_PERBANKCARD,objs[i].get("id"),"attachmentpanel",
                        attachmentData);
                }
            }
        }
    }


    /**
     * Asks the history attachment controller to build the attachment map for these ids. Only the
     * payload is returned; the response code is not checked.
     */
    private HisAttachmentDataBo getAttachmentBos(Set<Long> idSet) {
        HisAttachmentParamBo attachmentParamBo = new HisAttachmentParamBo();
        attachmentParamBo.setEntityNumber(HRPI_PERBANKCARD);
        attachmentParamBo.setIdSet(idSet);
        HisResponse<HisAttachmentDataBo> attachmentDataBo =
            HisModelAttachController.getInstance().generateAttachmentMap(attachmentParamBo);
        return attachmentDataBo.getData();
    }

    /**
     * The version takes effect immediately and uses the no-timeline save type. Each passed object
     * becomes a new version, carrying the attachments mapped to its id.
     */
    private HisResponse<VersionChangeRespData> modifyPerBankCardByHisModel(DynamicObject[] perBankCardObjs,
                                                                           Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        IHisModelController hisModelController = new HisModelController();
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEntityNumber(HRPI_PERBANKCARD);
        hisVersionParamBo.setEffImmediately(true);
        hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(perBankCardObjs);
        hisVersionParamBo.setMapHisAttachmentBos(mapHisAttachmentBos);
        return hisModelController.noLineTimeHisVersionChange(hisVersionParamBo);
    }

    private void uploadHisAttachment(HisAttachmentDataBo attachmentDataBo) {
        HisModelAttachController.getInstance().uploadAttachmentMap(attachmentDataBo);
    }

    /**
     * For each attachment, a temp-file download URL is first saved to the file service under app
     * "hrpi", this entity and the record id. A uid is then built from a random UUID with its
     * dashes removed (32 hex chars, cut to 30) plus "-index", e.g. the first 30 chars followed by
     * "-0". Finally, url and previewurl are made relative.
     */
    private void uploadAttachment(List<Map<String, Object>> attachmentData, Long id) {
        if(CollectionUtils.isEmpty(attachmentData)){
            return;
        }
        for(int index = 0; index < attachmentData.size(); index++){
            Map<String, Object> attach = attachmentData.get(index);
            // A missing url or name becomes the text "null" through String.valueOf, so such a url
            // never matches the temp-file test.
            String url = String.valueOf(attach.get("url"));
            String name = String.valueOf(attach.get("name"));
            if(url.contains("tempfile/download.do?configKey")){
                url = AttachmentServiceHelper.saveTempToFileService(url, "hrpi", HRPI_PERBANKCARD, id, name);
            }
            attach.put("url", url);
            String uId = UUID.randomUUID().toString();
            uId = uId.replace("-", "");
            uId = uId.length()> 30 ? uId.substring(0,30) : uId;
            attach.put("uid",uId + "-" + index);
            attach.put("entityNum", HRPI_PERBANKCARD);
            attach.put("fattachmentpanel", "attachmentpanel");
            attach.put("billPkId", String.valueOf(id));
            attach.put("lastModified", System.currentTimeMillis());
            setAttachmentData(attach);
        }
    }


    /**
     * A missing previewurl stays null, because getRelativePath returns null or empty input
     * unchanged. A missing url turns into the text "null".
     */
    private void setAttachmentData( Map<String, Object> attachmentData) {
        //将下载地址和预览地址转为相对路径
        String url = String.valueOf(attachmentData.get("url"));
        String previewUrl = Objects.toString(attachmentData.get("previewurl"), null);
        attachmentData.put("url", getRelativePath(url));
        attachmentData.put("previewurl", getRelativePath(previewUrl));
    }

    private String getRelativePath(String url) {
        if(HRStringUtils.isEmpty(url)){
            return url;
        }
        if(url.contains("path=")){
            int end = url.indexOf("&kdedcba");
            url = url.substring(url.indexOf("path="), end < 0 ? url.length() : end);
            if(url.startsWith("path=")){
                url = url.replaceFirst("path=", "");
            }
        }
        try {
            String decode = URLDecoder.decode(url, "UTF-8");
            // Drops leading slashes one at a time until exactly one remains.
            while(decode.startsWith("//")){
                decode = decode.substring(1);
            }
            return decode;
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("saveAttachment error:", e);
        }
        return url;
    }





    /**
     * The collection is taken from a throwaway empty entity, so its rows have the field's own row
     * type. Each row's "fbasedataid" gets an id-only reference. A null or 0 id gives a row with a
     * null reference rather than being skipped.
     */
    private DynamicObjectCollection getMulBaseDataDyColl(String entityName, List<Long> fieldValueIds,
                                                         String fieldName, String mulBasedataEntity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // 从空对象中取得多选基础资料字段的集合
        DynamicObject dyObj = helper.generateEmptyDynamicObject();
        DynamicObjectCollection dyColl = dyObj.getDynamicObjectCollection(fieldName);
        if (CollectionUtils.isEmpty(fieldValueIds)) {
            return dyColl;
        }
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        for (Long fieldValueId : fieldValueIds) {
            DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
            mulBasedataDy.set("fbasedataid", getDynamicObjectById(mulBasedataEntity, fieldValueId));
            dyColl.add(mulBasedataDy);
        }
        return dyColl;
    }


    /**
     * Builds an in-memory reference that carries only the primary key; nothing is read, and
     * nothing checks that the record exists.
     */
    private DynamicObject getDynamicObjectById(String entityName,Long id) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return id != null && id != 0  ? new DynamicObject(type, id) : null;
    }



    /**
     * When isCheck is false, the result is empty and no rows are removed. Otherwise the required
     * check runs first and removes failing rows, so the reference check only sees rows that passed
     * it.
     */
    private OperationResult checkSaveData(List<Map<String, Object>> mapList, Boolean isCheck) {
        if(!isCheck) {
            return new OperationResult();
        }
        Map<String, String> mustInputField = new HashMap<>(16);
        Map<String, String> baseDataField = new HashMap<>(16);
        Map<String, String> baseDataEntityName = new HashMap<>(16);
        getPerBankCardMustInputAndBaseData(mustInputField, baseDataField, baseDataEntityName);
        Map<Long, String> resultMap = new HashMap<>(16);
        resultMap.putAll(checkFieldMustInput(mapList, mustInputField));
        resultMap.putAll(checkBaseDataField(mapList, baseDataField, baseDataEntityName));
        return buildOpResult(resultMap);
    }

    /**
     * The order matters. The existence query covers only rows that passed the required check, and
     * the rows it removes never reach the optional reference check. dataMap ends up holding
     * exactly the records the version change will copy.
     */
    private OperationResult checkModifyData(List<Map<String, Object>> mapList, Map<Long, DynamicObject> dataMap,
                                            Boolean isCheck) {
        Map<Long, String> resultMap = new HashMap<>(16);
        Map<String, String> mustInputField = new HashMap<>(16);
        Map<String, String> baseDataField = new HashMap<>(16);
        Map<String, String> baseDataEntityName = new HashMap<>(16);
        getPerBankCardMustInputAndBaseData(mustInputField, baseDataField, baseDataEntityName);
        resultMap.putAll(checkFieldMustInput(mapList, mustInputField));
        resultMap.putAll(checkPerBankCardIsExist(mapList, dataMap));
        if(isCheck) {
            resultMap.putAll(checkBaseDataField(mapList, baseDataField, baseDataEntityName));
        }
        return buildOpResult(resultMap);
    }

    /**
     * Scans the entity's property metadata on an empty object. Plain required fields are keyed by
     * their name. Reference and multi-reference fields are keyed as name + ".id", matching the map
     * keys; they are recorded as reference fields with their base entity whether required or not.
     * Labels use the current locale's display name.
     */
    private void getPerBankCardMustInputAndBaseData(Map<String, String> mustInputField, Map<String, String> baseDataField,
                                                    Map<String, String> baseDataEntityName) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
        DynamicObject perBankCard = perBankCardServiceHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = perBankCard.getDynamicObjectType().getProperties();
        for(IDataEntityProperty property: properties){
            if(IGNORESYSLIST.contains(property.getName())){
                continue;
            }
            if(property instanceof FieldProp && ((FieldProp)property).isMustInput()){
                mustInputField.put(property.getName(), property.getDisplayName().getLocaleValue());
            }
            if(property instanceof BasedataProp){
                if(((BasedataProp)property).isMustInput()) {
                    mustInputField.put(property.getName() + ".id", property.getDisplayName().getLocaleValue());
                }
                baseDataField.put(property.getName() + ".id", property.getDisplayName().getLocaleValue());
                baseDataEntityName.put(property.getName() + ".id",
                    ((BasedataProp) property).getBaseEntityId());
            }
            if(property instanceof MulBasedataProp){
                if(((MulBasedataProp)property).isMustInput()) {
                    mustInputField.put(property.getName() + ".id", property.getDisplayName().getLocaleValue());
                }
                baseDataField.put(property.getName() + ".id", property.getDisplayName().getLocaleValue());
                baseDataEntityName.put(property.getName() + ".id", ((MulBasedataProp) property).getBaseEntityId());
            }
        }
    }


    /**
     * Loads only current-version, undeleted records. Example: ids [1, 2] with only 1 current
     * leaves dataMap {1: record}, removes row 2 and returns {2: message formatted with 2}. A row
     * without an id is looked up, and reported, as 0.
     */
    private Map<Long, String> checkPerBankCardIsExist(List<Map<String, Object>> mapList,
                                                      Map<Long, DynamicObject> dataMap) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
        List<Object> ids = mapList.stream().map(map -> map.get("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("isdelete", "=", "0"));
        DynamicObject[] perBankcardArray = perBankCardServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        for(DynamicObject data: perBankcardArray){
            dataMap.put(data.getLong("id"), data);
        }

        Map<Long, String> resultMap = new HashMap<>(16);
        mapList.removeIf(data -> {
            Long id = (Long) data.getOrDefault("id", 0L);
            if(dataMap.get(id) == null) {
                resultMap.put(id, String.format(Locale.ROOT, ResManager.loadKDString("“%s”不存在或已删除。",
                        "PerBankCardServiceImpl_2", "hrmp-hrpi-business", new Object[]{}), id));
                return true;
            } else {
                return false;
            }
        });
        return resultMap;
    }


    /**
     * Adds "id" to the passed map, so an id is always required and the caller's map is changed. A
     * value counts as missing when it is null or its text is empty; an empty list prints as "[]"
     * and passes. Missing labels are joined into a quoted, separated list for the message, keyed
     * by the row's id or 0.
     */
    private Map<Long, String> checkFieldMustInput(List<Map<String, Object>> mapList,
                                                  Map<String, String> mustInputField) {
        Map<Long, String> resultMap = new HashMap<>(16);
        mustInputField.put("id", "id");
        mapList.removeIf(data -> {
            List<String> notValueField = new ArrayList<>(10);
            mustInputField.forEach((key, value) -> {
                if(data.get(key) == null) {
                    notValueField.add(value);
                } else if(HRStringUtils.isEmpty(String.valueOf(data.get(key)))) {
                    notValueField.add(value);
                }
            });
            if(notValueField.isEmpty()){
                return false;
            } else {
                StringJoiner joiner = new StringJoiner("” 、“", "“","”");
                notValueField.forEach(joiner::add);

                resultMap.put((Long) data.getOrDefault("id", 0L), String.format(Locale.ROOT,
                        ResManager.loadKDString("请填写%s。", "PerBankCardServiceImpl_0",
                                "hrmp-hrpi-business", new Object[]{}), joiner.toString()));
                return true;
            }
        });
        return resultMap;
    }


    /**
     * The first pass collects every referenced id per field across all rows; Long and List values
     * count, and other types are ignored. Each field's base entity is then queried once and the
     * found ids are removed, leaving only the invalid ids. The second pass reports and removes
     * every row that uses one. Example: bankdeposit.id values {5, 7} where only 5 is found leaves
     * {7}, so the row with 7 is dropped with its label followed by the quoted id 7.
     */
    private Map<Long, String> checkBaseDataField(List<Map<String, Object>> mapList,
                                                 Map<String, String> baseDataField,
                                                 Map<String, String> baseDataEntityName) {
        Map<String, Set<Long>> baseDataMap = new HashMap<>(16);
        mapList.forEach(data-> {
            baseDataField.forEach((key, value) -> {
                Set<Long> baseDataIds = baseDataMap.getOrDefault(key, new HashSet<>(16));
                if(data.get(key) instanceof Long) {
                    baseDataIds.add((Long) data.get(key));
                }else if(data.get(key) instanceof List){
                    baseDataIds.addAll((List<Long>) data.get(key));
                }
                baseDataMap.put(key, baseDataIds);
            });
        });
        // One query per field. A field whose id set is empty returns without querying.
        baseDataMap.forEach((key, value) -> {
            Set<Long> containIds = queryBaseDataMap(baseDataEntityName.get(key), value);
            value.removeAll(containIds);
        });
        Map<Long, String> resultMap = new HashMap<>(16);
        mapList.removeIf(data -> {
            List<String> notValueField = new ArrayList<>(10);
            baseDataMap.forEach((key, value) -> {
                if(data.get(key) instanceof Long) {
                    if(value.contains(data.get(key))) {
                        notValueField.add(baseDataField.get(key) + "“" + data.get(key) + "”");
                    }
                }else if(data.get(key) instanceof List){
                    List<Long> list = new ArrayList<>((List<Long>) data.get(key));
                    list.retainAll(value);
                    if(!list.isEmpty()) {
                        StringJoiner joiner = new StringJoiner("” 、“", "“","”");
                        list.forEach(id -> joiner.add(String.valueOf(id)));
                        notValueField.add(baseDataField.get(key) +  joiner.toString());
                    }
                }
            });
            if(notValueField.isEmpty()) {
                return false;
            }else{
                resultMap.put((Long) data.getOrDefault("id", 0L), String.format(Locale.ROOT,
                        ResManager.loadKDString("%s不存在或不可用。", "PerBankCardServiceImpl_1",
                                "hrmp-hrpi-business", new Object[]{}), String.join(",", notValueField)));
                return true;
            }
        });
        return resultMap;
    }


    /**
     * Person and employee ids only need to exist. Other entities must also have status "C" and
     * enable "1". An empty id set returns an empty set without a query.
     */
    private Set<Long> queryBaseDataMap(String entityName, Set<Long> ids) {
        if(CollectionUtils.isEmpty(ids)) {
            return new HashSet<>(10);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("id", "in", ids);

        if(!"hrpi_employee".equals(entityName) && !"hrpi_person".equals(entityName)) {
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
        }
        DynamicObject[] query = helper.query("id", new QFilter[]{filter});
        Set<Long> set = new HashSet<>(16);

        for(DynamicObject data: query){
            set.add(data.getLong("id"));
        }
        return set;
    }
    /**
     * Builds one ValidateResult registered under "save", with one Error-level entry per failed id.
     * The bill count is the number of failed ids, not the number of rows submitted. An empty map
     * gives a result with no errors and a count of 0.
     */
    private OperationResult buildOpResult(Map<Long, String> resultMap) {
        OperationResult operationResult = new OperationResult();
        ValidateResultCollection validateResultCollection = new ValidateResultCollection();
        ValidateResult validateResult = new ValidateResult();
        validateResultCollection.addValidateError("save", validateResult);
        validateResultCollection.setErrorPkIds(new HashSet<>(resultMap.keySet()));
        List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
        validateResult.setAllErrorInfo(operateErrorInfos);
        operationResult.setValidateResult(validateResultCollection);
        operationResult.setBillCount(resultMap.size());

        resultMap.forEach((errorPkId, msg) -> {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setPkValue(errorPkId);
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(msg);
            operateErrorInfos.add(errorInfo);
        });
        return operationResult;

    }
    /**
     * Counts the rows without an id, generates that many ids in one call and hands them out in
     * list order. Example: rows [id 9, none, none] get two new ids, used by the second and third
     * rows. Ids are written into the maps themselves.
     */
    private void setPerBankCardId(List<Map<String, Object>> mapList) {
        long count = mapList.stream().filter(data->data.get("id") == null).count();
        if(count > 0) {
            long[] ids = DB.genLongIds("t_hrpi_perbankcard", (int) count);
            int index = 0;
            for(Map<String, Object> mapData: mapList) {
                if(mapData.get("id") == null) {
                    mapData.put("id", ids[index]);
                    index ++;
                }
            }
        }
    }





}
