/*
 * Implements the blacklist service: lookups by person index, card, phone or email that return
 * records flattened into maps by dyToMap, plus batch add, edit and delete operations. Every
 * operation answers with a map holding success, message and data, and most also carry a code.
 * Batch adds and edits are first screened row by row in newBlackList or editBlackList.
 * commonOperation then resolves base-data names to objects, checks stored records for clashes
 * through this class's own lookups, and collects per-row errors under a number or assembleKey
 * value. Only clean rows are saved, inside one TX.required transaction that rolls back on any
 * exception, followed by operation logs. System-person adds instead merge caller fields into quit
 * records fetched per employee id.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hrmp.hrpi.business.domian.repository.BlackListForPageUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBlackListRepository;
import kd.hrmp.hrpi.business.domian.service.BlackListEmpInfoService;
import kd.hrmp.hrpi.business.domian.service.BlackListService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;

/**
 * Holds no state besides the logger, so any instance behaves the same;
 * vaildUniqueAndShowAddFailForm creates a fresh one just to reach the public lookup methods.
 */
public class BlackListServiceImpl implements BlackListService {

    private static final Log LOGGER=LogFactory.getLog(BlackListServiceImpl.class);

    /**
     * 根据 pid 去查询 黑名单
     * @param pid
     * @param property
     * @return
     */
    @Override
    public List<Map<String, Object>> queryBlackListByPid(Long pid,String property) {
        // A pid of 0 means no person and returns an empty list without querying. property names
        // the field compared with pid, so the caller picks the column. A null pid fails here when
        // it is unboxed for the comparison.
        if (pid!=0L){
            QFilter pidFilter=new QFilter(property,"=",pid);
            QFilter[] qFilters={pidFilter};
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", qFilters);
            // Null and empty results both become a new ArrayList, so callers can always iterate
            // and call removeIf on what they get back.
            if (dynamicObjects == null||dynamicObjects.length==0){
                return new ArrayList<>();
            }
            return resultTransferList(dynamicObjects);
        }
        return new ArrayList<>();
    }

    /**
     * 根据 姓名、证件类型、证件号码 去查询 黑名单
     *
     * @param name
     * @param cardId
     * @param cardNum
     * @return
     */
    @Override
    public List<Map<String, Object>> queryBlackListByCardInfo(String name, Long cardId, String cardNum) {
        // Card type and card number are always matched together against the entry rows. The name
        // becomes a third condition only when it is non-empty, so a blank name matches any holder
        // of that card.
        QFilter cardTypeFilter=new QFilter("entryentity.cardtype","=", cardId);

        QFilter cardNumFilter=new QFilter("entryentity.cardnumber","=", cardNum);

        if (validateNameIsEmpty(name)) {
            QFilter[] qFilters = {cardTypeFilter,cardNumFilter};
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", qFilters);
            if (dynamicObjects == null||dynamicObjects.length==0){
                return new ArrayList<>();
            }
            return resultTransferList(dynamicObjects);
        }
        // Same query and conversion as the blank-name branch, with the name condition added and
        // routed through queryAndTransferResult.
        QFilter nameFilter = new QFilter("name", "=", name);
        QFilter[] qFilters = {nameFilter,cardTypeFilter,cardNumFilter};
        return queryAndTransferResult(qFilters);

    }

    /**
     * 根据 姓名、手机号码或者邮箱 去查询 黑名单
     *
     * @param name
     * @param property
     * @param contactNum @return
     */
    @Override
    public List<Map<String, Object>> queryBlackListByContactNum(String name, String property, String contactNum) {
        // property is the stored field to compare, for example "phone" or "email" as
        // vaildUniqueAndShowAddFailForm passes. A blank name drops the name condition and leaves
        // only the contact match.
        QFilter contactFilter = new QFilter(property,"=",contactNum);
        if (validateNameIsEmpty(name)){
            QFilter[] qFilters={contactFilter};
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", qFilters);
            if (dynamicObjects == null||dynamicObjects.length==0){
                return new ArrayList<>();
            }
            return resultTransferList(dynamicObjects);
        }
        QFilter nameFilter = new QFilter("name", "=", name);
        QFilter[] filters={nameFilter,contactFilter};
        return queryAndTransferResult(filters);
    }

    private List<Map<String, Object>>  queryAndTransferResult(QFilter[] filters){
        // Shared tail for the name-qualified lookups: it queries with the given filters, converts
        // each hit with dyToMap and returns a new empty list when nothing matches.
        DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", filters);
        if (dynamicObjects == null||dynamicObjects.length==0){
            return new ArrayList<>();
        }
        return resultTransferList(dynamicObjects);
    }


    /**
     * 根据 pid、聘用人员姓名 和 邮箱/手机/证件信息 去查询 黑名单
     * @param paramMap @return
     */
    @Override
    public List<Map<String, Object>> queryBlackListByFields(Map<String, Object> paramMap) {
        Object pid = paramMap.get("pid");
        // A Long pid takes precedence, matching only personindex and ignoring every other key. A
        // pid of any other type, such as an Integer, falls through to the name branch.
        if (!HRObjectUtils.isEmpty(pid) && pid instanceof Long){
            QFilter pidFilter=new QFilter("personindex","=",pid);
            QFilter[] qFilters={pidFilter};
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", qFilters);
            if (dynamicObjects == null||dynamicObjects.length==0){
                return new ArrayList<>();
            }
            return resultTransferList(dynamicObjects);
        }else {
            Object name = paramMap.get("name");
            Object phone = paramMap.get("phone");
            Object email = paramMap.get("email");
            Object cardParam = paramMap.get("cardParam");
            // Without a usable pid, name, phone and email must all be strings and cardParam must
            // be a list; any other combination throws KDBizException. The records found by the
            // phone, the email and each card (cardtype id with cardnumber) are returned once each.
            if (name instanceof String && phone instanceof String && email instanceof String && cardParam instanceof List){
                List<Map<String, Object>> cardList = (List<Map<String, Object>>) cardParam;
                Map<Object, Map<String, Object>> foundMap = new LinkedHashMap<>();
                if (HRStringUtils.isNotEmpty((String) phone)) {
                    queryBlackListByContactNum((String) name, "phone", (String) phone).forEach(map -> foundMap.put(map.get("id"), map));
                }
                if (HRStringUtils.isNotEmpty((String) email)) {
                    queryBlackListByContactNum((String) name, "email", (String) email).forEach(map -> foundMap.put(map.get("id"), map));
                }
                for (Map<String, Object> card : cardList) {
                    if (!HRObjectUtils.isEmpty(card.get("cardtype")) && !HRObjectUtils.isEmpty(card.get("cardnumber"))) {
                        queryBlackListByCardInfo((String) name, Long.valueOf(String.valueOf(card.get("cardtype"))), String.valueOf(card.get("cardnumber")))
                                .forEach(map -> foundMap.put(map.get("id"), map));
                    }
                }
                return new ArrayList<>(foundMap.values());
            }
            throw new KDBizException("illegal param type");
        }
    }



    private Boolean validateNameIsEmpty(String name){
         // TRUE for whatever HRStringUtils.isEmpty treats as empty. The three lookup methods use
         // it to decide whether the name condition is dropped.
         if (HRStringUtils.isEmpty(name)){
            return Boolean.TRUE;
        }
        return false;
    }

    private List<Map<String, Object>> resultTransferList(DynamicObject[] dynamicObjects) {
        // Keeps the repository's order and builds exactly one map per record.
        if (dynamicObjects == null||dynamicObjects.length==0){
            return new ArrayList<>();
        }
        List<Map<String, Object>> resultList=new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            Map<String, Object> dyMap = dyToMap(dy);
            resultList.add(dyMap);
        }
           return resultList;
    }

    /**
     * 内部对象转化成外部API所需map对象
     * @param dy 黑名单 DynamicObject
     * @return
     */
    private Map<String,Object> dyToMap(DynamicObject dy){
        // Flattens one blacklist record into the keys read by the API and by this class's
        // uniqueness and lookup code. Reference fields such as gender, nation, toreason, creator
        // and adminororg are exposed by name. Employee and personindex are exposed as ids, under
        // employeeid and pid.
        Map<String, Object> dyMap = new HashMap<>(1);
        dyMap.put("id",dy.getLong("id"));
        dyMap.put("name",dy.getString("name"));
        dyMap.put("empnumber",dy.getString("empnumber"));
        dyMap.put("number",dy.getString("number"));
        dyMap.put("phone",dy.getString("phone"));
        dyMap.put("email",dy.getString("email"));
        dyMap.put("gender",dy.getString("gender.name"));
        dyMap.put("nation",dy.getString("nation.name"));
        dyMap.put("toreason",dy.getString("toreason.name"));
        dyMap.put("reasondetail",dy.getString("reasondetail"));
        dyMap.put("createtime",dy.getDate("createtime"));
        dyMap.put("creator",dy.getString("creator.name"));
        dyMap.put("datasource",dy.getString("datasource"));
        dyMap.put("businessstatus",dy.getString("businessstatus"));
        dyMap.put("issysperson",dy.getString("issysperson"));
        dyMap.put("employeeid",dy.getLong("employee.id"));
        dyMap.put("pid",dy.getLong("personindex"));
        dyMap.put("adminororg",dy.getString("adminororg.name"));

        // Entry rows flagged ismaincard fill the maincard* keys and the other rows fill the plain
        // card keys. Within each group a later row overwrites an earlier one, so only the last row
        // iterated survives. assembleResultMap reads both groups to match a record back to its
        // caller key.
        DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
        entryentity.stream().filter(t->t.getBoolean("ismaincard")).forEach(dyFilter->{
            dyMap.put("maincardtype",dyFilter.getString("cardtype.name"));
            dyMap.put("maincardtypeid",dyFilter.getLong("cardtype.id"));
            dyMap.put("maincardnumber",dyFilter.getString("cardnumber"));
        });

        entryentity.stream().filter(t->!t.getBoolean("ismaincard")).forEach(dyFilter->{
            dyMap.put("cardtype",dyFilter.getString("cardtype.name"));
            dyMap.put("cardtypeid",dyFilter.getLong("cardtype.id"));
            dyMap.put("cardnumber",dyFilter.getString("cardnumber"));
        });
        return dyMap;
    }
    /**
     * 新增多条黑名单数据
     *
     * @param paramList @return
     */
    @Override
    public Map<String, Object> newBlackList(List<Map<String, Object>> paramList) {
        // Empty and oversized batches are rejected with code 302 before any row is read: 1000 rows
        // pass, 1001 fail.
        if (validateParamIsEmpty(paramList)){
            return resultMapWithCode(Boolean.FALSE,"param is empty",null,"302");
        }
        if (validateParamSize(paramList)){
            return resultMapWithCode(Boolean.FALSE,"data can not more than 1000",null,"302");
        }
        //保存 姓名与电话或邮箱的 的组合数据
        Set<String> nameCardPhoneSet=new HashSet<>();

        // Rows are checked in order, and the first failing row ends the whole call with code 302.
        // Nothing is saved unless every row passes the required-field, type, duplicate and
        // card-completeness checks.
        for (Map<String, Object> paramMap : paramList) {
            Boolean result = checkMustParam(paramMap);
            //非空校验
            if (result){
                Boolean typeResult = checkParamDataType(paramMap);
                //数据类型校验
                if (!typeResult){
                    // A type error on name or toreason ends the batch before the duplicate and
                    // card checks run for that row.
                    String tip = ResManager.loadKDString("存在姓名或加入黑名单原因数据类型不符合要求的数据，请检查。","BlackListServiceImpl_1","hrmp-hrpi-business",new Object[0]);
                    return resultMapWithCode(Boolean.FALSE,tip,null,"302");
                }
                //进一步校验 姓名、电话、邮箱或证件信息 组合不可重复
                boolean isNewKey = nameCardPhoneSet.add(assembleKey(paramMap));
                // Set.add returns false when the key is already present. A false here means two
                // rows share the name plus the first filled value among phone, card type with
                // number, and email. Two rows for which assembleKey returns the empty string also
                // collide, since both add the same key.
                if (!isNewKey ){
                    //存在数据重复的情况
                    String tip = ResManager.loadKDString("存在姓名和联系电话或邮箱或证件信息都一样的数据，请检查。","BlackListServiceImpl_2","hrmp-hrpi-business",new Object[0]);

                    return resultMapWithCode(Boolean.FALSE,tip,null,"302");
                }
                // Card type and number must be both filled or both empty; having only one of them
                // rejects the batch.
                Boolean cardInfoIsFull = checkCardInfoIsFull(paramMap,"cardtype","cardnumber");
                if (!cardInfoIsFull){
                    String tip = ResManager.loadKDString("存在证件信息填写不完整的数据，请检查。","BlackListServiceImpl_18","hrmp-hrpi-business",new Object[0]);

                    return resultMapWithCode(Boolean.FALSE,tip,null,"302");
                }
            }else {
                String   tip = ResManager.loadKDString("必填参数不能为空，请修改。","BlackListServiceImpl_3","hrmp-hrpi-business",new Object[0]);
                // result is FALSE on this path, so the reply has the same shape as the other 302
                // returns.
                return resultMapWithCode(result,tip,null,"302");
            }
        }

        // Operation type "1" makes commonOperation run its insert-only checks and build new
        // records with assembleDy.
        return commonOperation("1",paramList);

    }
    /**
     * 新增多条黑名单数据-内部系统人员
     *
     * @param paramList @return
     */
    @Override
    public Map<String, Object> newBlackListForSysPerson(List<Map<String, Object>> paramList) {
        // Same size gate as newBlackList: empty lists and lists over 1000 rows return 302 without
        // touching the database.
        if (validateParamIsEmpty(paramList)) {
            return resultMapWithCode(Boolean.FALSE,"param is empty",null,"302");
        }
        if (validateParamSize(paramList)) {
            return resultMapWithCode(Boolean.FALSE,"data can not more than 1000",null,"302");
        }
        // validateMustParamBatch returns an empty string when all rows pass. Otherwise it returns
        // the message for the first bad row, and that rejects the whole batch.
        String tip = validateMustParamBatch(paramList);
        if (HRStringUtils.isNotEmpty(tip)){
            return resultMapWithCode(Boolean.FALSE,tip,null,"302");
        }
        // 记录每条数据的操作结果
        Map<String ,String> operateMap=new HashMap<>(paramList.size());
        // The existing-record lookup, quit-info fetch, save and log writes share one transaction.
        // Any exception rolls all of it back and returns 304 with the per-employee messages
        // gathered so far.
        TXHandle tx = TX.required();
        try {
            //已经有黑名单的人员，本次就过滤掉
            Map<Long, DynamicObject> existEmpDyMap = getExistBlacklistMapByEmpId(paramList);
            // Employees who already have a blacklist record are marked "data existed already" and
            // left out. filterExistedData returns an empty list when no record exists at all,
            // which is why the next two calls fall back to the full paramList in that case.
            List<Map<String, Object>> noExistDyMapList = filterExistedData(paramList, existEmpDyMap, operateMap);

            // Quit info comes back keyed by the employee id as a string.
            // assembleSysPersonBlacklist merges each caller row into its matching entry and
            // removes entries that are not maps.
            Map<String, Object> quitInfoMap = getQuitInfByEmpId(CollectionUtils.isEmpty(existEmpDyMap)?paramList:noExistDyMapList);
            List<Map<String, Object>> blacklistInfoMapList = assembleSysPersonBlacklist(CollectionUtils.isEmpty(existEmpDyMap)?paramList:noExistDyMapList,quitInfoMap,operateMap);

            List<DynamicObject> dynamicObjects = HRPIBlackListRepository.getInstance().assembleDy(blacklistInfoMapList);

            HRPIBlackListRepository.getInstance().saveAtt(dynamicObjects.toArray(new DynamicObject[]{}));
            // After the save, every key still left in quitInfoMap is marked "insert success". Ids
            // that assembleSysPersonBlacklist removed keep their not-found or reason message.
            quitInfoMap.keySet().stream().forEach(str->operateMap.put(str,"insert success"));
            // Each saved record gets an operation log of type "1" with no source snapshot.
            dynamicObjects.forEach(dynamicObject -> BlackListForPageUtils.getInstance().saveBlackListLog("1",dynamicObject,null));

            // Code 300 only when every input row became a record. Otherwise the reply is 301 with
            // success still true, even if nothing was saved. For example, 5 rows with 1 already
            // blacklisted save 4 and return 301.
            if (paramList.size()==dynamicObjects.size()){
                return resultMapWithCode(Boolean.TRUE,"all success",operateMap,"300");
            }else {
                return resultMapWithCode(Boolean.TRUE,"some success",operateMap,"301");
            }
        }catch (Exception ex){
            LOGGER.error("BlackListServiceImpl.newBlackListForSysPerson.error",ex);
            tx.markRollback();
            return resultMapWithCode(Boolean.FALSE,ex.getMessage(),operateMap,"304");
        }finally {
            tx.close();
        }
    }

    private List<Map<String, Object>> filterExistedData(List<Map<String, Object>> paramList, Map<Long, DynamicObject> existEmpDyMap,Map<String,String> operateMap){
        List<Map<String, Object>> noExistDyMapList = new ArrayList<>();

        // Does work only when some employees already have records. Each row's employee is read
        // through String.valueOf and then Long.valueOf, so it must print as a plain number.
        if (!CollectionUtils.isEmpty(existEmpDyMap)){
            paramList.stream().filter(map->!HRObjectUtils.isEmpty(existEmpDyMap.get(Long.valueOf(String.valueOf(map.get("employee")))))).forEach(map->operateMap.put(String.valueOf(map.get("employee")),"data existed already"));
            // Keeps the rows whose employee has no record; the rows excluded here were tagged in
            // operateMap by the line above.
            noExistDyMapList = paramList.stream().filter(map -> HRObjectUtils.isEmpty(existEmpDyMap.get(Long.valueOf(String.valueOf(map.get("employee")))))).collect(Collectors.toList());
        }
        return noExistDyMapList;
    }

    /**
     * 根据人员id查询出已经是黑名单的人员
     * @param paramList
     * @return
     */
    private Map<Long, DynamicObject> getExistBlacklistMapByEmpId(List<Map<String, Object>> paramList){
        // Parses every row's employee id from its string form and fetches the records whose
        // employee is in that list, selecting only employee and number.
        List<Long> empIdList = paramList.stream().map(map -> Long.valueOf(String.valueOf(map.get("employee")))).collect(Collectors.toList());
        final QFilter empFilter = new QFilter("employee", "in", empIdList);

        final DynamicObject[] existDys = HRPIBlackListRepository.getInstance().queryByFilter("employee,number", new QFilter[]{empFilter});

        // Keys the records by employee id. When one employee has several records the later one
        // replaces the earlier, so toMap does not throw on duplicates.
        return Arrays.stream(existDys).collect(Collectors.toMap(dy->dy.getLong("employee.id"),dy->dy,(oldDy,newDy)->newDy));
    }

    /**
     * 编辑多条黑名单数据
     *
     * @param paramList @return
     */
    @Override
    public Map<String, Object> editBlackList(List<Map<String, Object>> paramList) {
        // Same empty and size gate as the add paths, returning 302.
        if (validateParamIsEmpty(paramList)) {
            return resultMapWithCode(Boolean.FALSE,"param is empty",null,"302");
        }
        if (validateParamSize(paramList)) {
            return resultMapWithCode(Boolean.FALSE,"data can not more than 1000",null,"302");
        }
        Set<String> duplicatNumberSet=new HashSet<>(paramList.size());
        // Rows are checked in order, and the first failure ends the call with 302 before any
        // lookup or save.
        for (Map<String, Object> map : paramList) {
            Object number = map.get("number");
            Object issysperson = map.get("issysperson");
            // issysperson is compared through String.valueOf, so the string "0" and the number 0
            // both mean an outside person. Such a row must carry the blacklist number.
            if ("0".equals(String.valueOf(issysperson)) && HRObjectUtils.isEmpty(number)){
                //校验不通过
                return resultMapWithCode(Boolean.FALSE,"no system person,number is must input,please check data",null,"302");
            }

            Object employee = map.get("employee");
            Object empnumber = map.get("empnumber");

            // An inside person ("1") needs at least one of employee or empnumber.
            if ("1".equals(String.valueOf(issysperson)) && HRObjectUtils.isEmpty(employee) &&HRObjectUtils.isEmpty(empnumber)){
                return resultMapWithCode(Boolean.FALSE,"inner person,must input one of employee or empnumber,please check data.",null,"302");
            }

            //入参中存在重复的编号
            boolean isNewNumber = duplicatNumberSet.add(String.valueOf(number));

            // Numbers are compared by their string form, so rows without a number each add "null"
            // and at most one of them can pass.
            if (!isNewNumber){
                return  resultMapWithCode(Boolean.FALSE,"exist duplicate number data",null,"302");
            }
        }
        // Operation type "3" skips the insert-only checks. It builds records through
        // assembleDyEdit, which also receives sourceDyMap for the log snapshots.
        return commonOperation("3",paramList);
    }


    /**
     * 操作数据类型 数字格式，1：新增，2：删除，3：编辑
     * @param operateType
     * @param paramList
     * @return
     */
    private Map<String ,Object> commonOperation(String operateType , List<Map<String, Object>> paramList){

        //校验结果封装
        Map<String ,String> operateMap=new HashMap<>();
        // dyList receives only rows that collected no message. rightSet holds their errKeys, which
        // are the same keys used in operateMap, so the final reply can merge the two maps.
        List<Map<String,Object>> dyList=new ArrayList<>(paramList.size());
        /*用于保存操作成功的data数据的key
        *有编号的用 黑名单编号 编辑的时候以编码的维度查询数据，未用编号的以 姓名+手机号码/证件信息+邮箱的维度查询数据
         */
        Set<String> rightSet=new HashSet<>();

        for (Map<String, Object> paramMap : paramList) {

            // Each row is copied so that base-data lookups can replace name strings with resolved
            // objects without changing the caller's map. The checks below read the copy.
            Map<String,Object> dyMap=new HashMap<>(1);
            dyMap.putAll(paramMap);
            //获取 number/手机/邮箱/证件 作为校验结果的key值
            Object numKey = paramMap.get("number");
            // errKey is the number when one is given, otherwise assembleKey's name plus contact.
            // For example, name "Li" with phone "138" gives "Li_138". All messages for the row
            // pile up under this key.
            String errKey= HRObjectUtils.isEmpty(numKey) ?assembleKey(paramMap) :String.valueOf(numKey);
            // 新增时校验人员类型与企业人ID是否匹配
            if ("1".equals(operateType) &&"1".equals(String.valueOf(paramMap.get("issysperson")))&&HRObjectUtils.isEmpty(paramMap.get("employee"))){
                // For inserts only, an inside person must carry an employee id and an outside
                // person must not. These messages append rather than stop, so the later checks
                // still run.
                tipAssemble(operateMap,errKey,ResManager.loadKDString("人员类型为系统内人员时,企业人ID不能为空;","BlackListServiceImpl_17","hrmp-hrpi-business",new Object[0]));
            }
            if ("1".equals(operateType) &&"0".equals(String.valueOf(paramMap.get("issysperson")))&&!HRObjectUtils.isEmpty(paramMap.get("employee"))){
                tipAssemble(operateMap,errKey,ResManager.loadKDString("人员类型为系统外人员时,企业人ID不需要填写;","BlackListServiceImpl_21","hrmp-hrpi-business",new Object[0]));
            }

            // 联系电话、邮箱、证件信息至少填写一项
            if (HRObjectUtils.isEmpty(paramMap.get("phone"))
                    && HRObjectUtils.isEmpty(paramMap.get("cardtype"))
                    && HRObjectUtils.isEmpty(paramMap.get("cardnumber"))
                    && HRObjectUtils.isEmpty(paramMap.get("email"))) {
                // If all four contact fields are blank, a message is added but the row keeps being
                // processed, so one row can collect several messages.
                tipAssemble(operateMap, errKey, ResManager.loadKDString("联系电话、邮箱、证件信息至少填写一项。","BlackListServiceImpl_30","hrmp-hrpi-business",new Object[0]));
            }

            //性别
            if (!HRObjectUtils.isEmpty(paramMap.get("gender"))) {
                // Optional references are resolved only when sent. toreason and adminororg below
                // always go through assembleBaseData, which leaves the copy unchanged when the
                // value is empty.
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hbss_sex", "gender");
            }
            //国籍
            if (!HRObjectUtils.isEmpty(paramMap.get("nation"))) {
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hbss_nationality", "nation");
            }
            //加入黑名单原因
            dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hrpi_toblacklistreason", "toreason");
            //黑名单归属 或者离职人员的管理组织
            dyMap = assembleBaseData(dyMap, paramMap, operateMap, "haos_adminorghr", "adminororg");
            //聘用人员，传了值就校验是否存在，新增时还要校验是否已在黑名单中
            if (!HRObjectUtils.isEmpty(paramMap.get("employee"))){
                // The employee must be a Long id. For inserts the helper also rejects an employee
                // who already has a blacklist record.
                dyMap = checkEmployeeIsExist(dyMap, paramMap, operateMap, "hrpi_employee", "employee",operateType);
            }
            //主证件
            if (!HRObjectUtils.isEmpty(paramMap.get("cardtype"))) {
                // The card type is resolved by name into a credential type object, which
                // checkIdFormat and the card clash check need. An unresolved type leaves null, and
                // both of those skip the card.
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hbss_credentialstype", "cardtype");
            }
            //数据来源不为3时，这几个字段也需要校验
            if (!"3".equals(String.valueOf(paramMap.get("datasource")))){
                // Data source "3" skips the job and quit references. Any other value, including a
                // missing one that prints as "null", resolves department, position, job, quit
                // reason and quit type when they are sent.
                LOGGER.info("commonOperation.datasource={}",String.valueOf(paramMap.get("datasource")));
                //任职部门
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "haos_adminorghr", "adminorg");
                //任职岗位
                dyMap = assembleBaseData(dyMap, paramMap,operateMap, "hbpm_positionhr", "position");
                //职务
                dyMap = assembleBaseData(dyMap, paramMap,operateMap,"hbjm_jobhr", "job");
                //离职原因
                dyMap = assembleBaseData(dyMap, paramMap,operateMap,"htm_quitreason", "quitreason");
                //离职类别
                dyMap = assembleBaseData(dyMap, paramMap, operateMap,"htm_quittypenew", "quittype");
                // The repository writes these two into their id fields, so the map carries the resolved ids.
                for (String quitKey : new String[]{"quitreason", "quittype"}) {
                    dyMap.computeIfPresent(quitKey, (key, value) -> value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            Object cardtype = dyMap.get("cardtype");
            Object cardnumber = dyMap.get("cardnumber");

            // Has to run after card type resolution, because it reads the type's number from the
            // resolved object.
            checkIdFormat(operateMap, errKey, cardtype, cardnumber);

            // For outside persons, looks for other stored records with the same phone, then card,
            // then email, and adds a message on the first clash.
            vaildUniqueAndShowAddFailForm(operateMap,dyMap,errKey);

            // A row is kept only if no check above wrote anything under its errKey, nor under the
            // employee id that base-data checks use for data source "3" inside persons.
            if (HRStringUtils.isEmpty(operateMap.get(errKey)) && HRStringUtils.isEmpty(operateMap.get(getErrKey(paramMap)))){
                //基础资料校验都通过了，才需要入库
                dyList.add(dyMap);
                rightSet.add(errKey);
            }
        }
        // When every row failed, no transaction is opened and code 304 returns the per-row
        // messages.
        if (CollectionUtils.isEmpty(dyList)){
            return resultMapWithCode(Boolean.FALSE,"all data can not pass validate",operateMap,"304");
        }
        // Save and log writes share one transaction. Operation types other than "1" and "3" leave
        // assembleDyList empty, so nothing is saved.
        TXHandle tx = TX.required();
        List<DynamicObject> assembleDyList=new ArrayList<>(dyList.size());
        //更新场景需要记录原始数据的快照
        Map<String,DynamicObject> sourceDyMap=new HashMap<>(dyList.size());
        try {
            if ("1".equals(operateType)){
                assembleDyList = HRPIBlackListRepository.getInstance().assembleDy(dyList);
            }
            if ("3".equals(operateType)){
                assembleDyList = HRPIBlackListRepository.getInstance().assembleDyEdit(dyList, operateMap, rightSet,sourceDyMap);
            }

            HRPIBlackListRepository.getInstance().saveAtt(assembleDyList.toArray(new DynamicObject[]{}));
            //保存日志
            assembleDyList.forEach(dynamicObject ->
            {
                // Snapshots are keyed by blacklist number and filled only on the edit path, so
                // inserts log with a null source.
                DynamicObject sourceDy = sourceDyMap.get(dynamicObject.getString("number"));
                BlackListForPageUtils.getInstance().saveBlackListLog(operateType,dynamicObject,HRObjectUtils.isEmpty(sourceDy)?null:sourceDy);
            });

            Map<String,String> successMap=new HashMap<>(rightSet.size());
            rightSet.stream().forEach(keyStr->successMap.put(keyStr,"success"));

            // An empty error map means every row passed, and the data holds only success entries.
            // Otherwise the success keys are merged over the error map and the code is 301.
            if (CollectionUtils.isEmpty(operateMap)){
                //所有数据都通过了校验
                return resultMapWithCode(Boolean.TRUE,"all success",successMap,"300");
            }else {
                operateMap.putAll(successMap);
                return resultMapWithCode(Boolean.TRUE,"some sucess",operateMap,"301");
            }
        }catch (Exception ex){
            //执行入库的时候失败了
            LOGGER.error("BlackListServiceImpl.newBlackList.error",ex);
            // On a save failure, every row that passed validation is reported as failed and the
            // earlier validation messages are laid over them. The whole transaction is then rolled
            // back and code 304 returned.
            Map<String,String> failMap=new HashMap<>(rightSet.size());
            rightSet.stream().forEach(keyStr->failMap.put(keyStr,"fail to operation for exe"));
            if (!CollectionUtils.isEmpty(operateMap)){
                failMap.putAll(operateMap);
            }
            tx.markRollback();
            return resultMapWithCode(Boolean.FALSE,"fail",failMap,"304");
        }finally {
            tx.close();
        }
    }

    private void vaildUniqueAndShowAddFailForm(Map<String, String> operateMap,Map<String,Object> paramMap,String errKey) {
        // Inside persons are never checked for contact or card clashes here.
        if ("1".equals(String.valueOf(paramMap.get("issysperson")))){
            return;
        }
        Object numKey = paramMap.get("number");
        Object phone = paramMap.get("phone");
        String name = (String)paramMap.get("name");

        // A new instance is used only to call the public lookups, which read no instance state.
        BlackListService blackListService = new BlackListServiceImpl();
        if (!HRObjectUtils.isEmpty(phone)) {
            // Matches name plus phone, or phone alone when the name is blank. Hits whose number
            // equals this row's number are removed, so an edited record does not clash with
            // itself.
            List<Map<String, Object>> phoneResultList = blackListService.queryBlackListByContactNum(name, "phone", String.valueOf(phone));
            if (!HRObjectUtils.isEmpty(numKey)){
                phoneResultList.removeIf(o -> o.get("number").toString().equals(numKey));
            }
            if (!CollectionUtils.isEmpty(phoneResultList)){
                tipAssembleByUnique(operateMap, errKey, phoneResultList);
                // Checking stops at the first field that finds a clash, so at most one uniqueness
                // message is added per row.
                return;
            }
        }
        Object cardtype = paramMap.get("cardtype");
        Object cardnumber = paramMap.get("cardnumber");
        //只有证件类型证件号码都不为空才校验
        if (!HRObjectUtils.isEmpty(cardtype) && cardtype instanceof DynamicObject
                && !HRObjectUtils.isEmpty(cardnumber)) {
            // The card is checked only when the type resolved to an object and a number is
            // present. The query matches on the type's id.
            DynamicObject cardtypeDy = (DynamicObject)cardtype;
            List<Map<String, Object>> cardResultList = blackListService.queryBlackListByCardInfo(name,cardtypeDy.getLong("id"),String.valueOf(cardnumber));
            if (!HRObjectUtils.isEmpty(numKey)){
                cardResultList.removeIf(o -> o.get("number").toString().equals(numKey));
            }

            if (!CollectionUtils.isEmpty(cardResultList)){

                tipAssembleByUnique(operateMap, errKey, cardResultList);
                return;
            }
        }
        Object email = paramMap.get("email");
        if (!HRObjectUtils.isEmpty(email)) {
            // Email is checked last and only when the phone and card checks found no clash.
            List<Map<String, Object>> emailResultList = blackListService.queryBlackListByContactNum(name, "email", String.valueOf(email));
            if (!HRObjectUtils.isEmpty(numKey)){
                emailResultList.removeIf(o -> o.get("number").toString().equals(numKey));
            }
            if (!CollectionUtils.isEmpty(emailResultList)){
                tipAssembleByUnique(operateMap, errKey, emailResultList);
            }
        }
    }

    private void tipAssembleByUnique(Map<String, String> operateMap, String errKey, List<Map<String, Object>> existedList) {
        // Only the first clashing record is described. Its number, reason, detail, admin org,
        // creator and creation time fill the six placeholders; a null detail prints as a space and
        // the time uses DatePattern.YYYY_MM_DD_HH_MM_SS.
        Map<String, Object> existed = existedList.get(0);
        Object reasonDetail = existed.get("reasondetail");
        String errMsg = String.format(Locale.ROOT, ResManager.loadKDString("检测到该人员已经在黑名单中，无需重复添加。（黑名单编码：%1$s；加入原因：%2$s；备注：%3$s；黑名单管理组织：%4$s，添加人：%5$s；加入时间：%6$s）。","BlackListServiceImpl_31","hrmp-hrpi-business",new Object[0])
                , existed.get("number"),existed.get("toreason"), Objects.isNull(reasonDetail) ? " " : reasonDetail, existed.get("adminororg"),
                existed.get("creator"), DateUtils.dateToString((Date) existed.get("createtime"), DatePattern.YYYY_MM_DD_HH_MM_SS));
        tipAssemble(operateMap, errKey, errMsg);
    }

    /**
     * 校验证件号是否非法.
     */
    private void checkIdFormat(Map<String, String> operateMap, String errKey, Object cardType, Object cardNumber) {
        // Needs the resolved card type object; an empty or raw string type ends the check.
        if (HRObjectUtils.isEmpty(cardType)||!(cardType instanceof DynamicObject)){
            return;
        }
        // Only the credential type whose number is "1010_S" is checked, and only a string card
        // number, through CommonServiceUtil.validIdentityCardNo with "CN01". A failure appends a
        // message instead of stopping.
        if ("1010_S".equals(((DynamicObject) cardType).getString("number"))) {
            if (!HRObjectUtils.isEmpty(cardNumber) && checkIsString(cardNumber)  && !CommonServiceUtil.validIdentityCardNo(null, "CN01", String.valueOf(cardNumber))) {
                tipAssemble(operateMap,errKey,ResManager.loadKDString("身份证格式不正确；","BlackListServiceImpl_13","hrmp-hrpi-business",new Object[0]));

            }
        }
    }

    private Boolean checkIsString(Object value){
        // Keeps card numbers that are not strings out of the format check.
        if (!(value instanceof String)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 校验基础资料的数据
     * @param dyMap  最后入库校验后的结果
     * @param paramMap 入参
     * @param operateMap 校验结果输出
     * @param entity 基础资料实体
     * @param field 基础资料字段
     * @return
     */
    private Map<String, Object> assembleBaseData(Map<String,Object> dyMap, Map<String, Object> paramMap,Map<String ,String> operateMap,String entity,String field){
        // Errors are keyed by getErrKey. For data source "3" inside persons that key is the
        // employee id, which is the key newBlackListForSysPerson uses.
        String errKey= getErrKey(paramMap);
        Object fieldToValue = paramMap.get(field);
        // The value must be a name string. Exactly one match by name stores the object. Zero or
        // several matches store null and add a message, and a non-string stores null with a type
        // message. An empty value leaves dyMap untouched.
        if (!HRObjectUtils.isEmpty(fieldToValue)){
            if (fieldToValue instanceof String){
                DynamicObject[] dys = queryBaseDataByName(entity,String.valueOf(fieldToValue));
                if (dys.length==0){
                    //没有查到数据，记录，下一条数据处理下一个
                    tipAssemble(operateMap,errKey,ResManager.loadKDString("%s对应的基础资料不存在，请检查；","BlackListServiceImpl_9","hrmp-hrpi-business",new Object[]{field}));
                    dyMap.put(field,null);
                    return dyMap;
                }
                if (dys.length>1){
                    tipAssemble(operateMap,errKey,ResManager.loadKDString("根据%s不能定位到唯一的基础资料，请检查；","BlackListServiceImpl_10","hrmp-hrpi-business",new Object[]{field}));
                    dyMap.put(field,null);
                    return dyMap;
                }else {
                    dyMap.put(field,dys[0]);
                    return dyMap;
                }
            }else {
                //数据类型不符合系统要求
                LOGGER.info("data.type.mismatch ={}",field);
                tipAssemble(operateMap,errKey,ResManager.loadKDString("%s数据类型不符合系统要求，请检查；","BlackListServiceImpl_11","hrmp-hrpi-business",new Object[]{field}));

                dyMap.put(field,null);
                return dyMap;
            }
        }
        return dyMap;
    }


    /**
     * 从map中获取校验结果的唯一标识
     * @param paramMap
     * @return
     */
    private String getErrKey( Map<String, Object> paramMap){
        // issysperson is compared as the object itself here, so only the string "1" selects the
        // employee-id key for data source "3".
        if ("3".equals(String.valueOf(paramMap.get("datasource")))
            && "1".equals(paramMap.get("issysperson"))) {
            return  paramMap.get("employee") + "";
        }
        Object numKey = paramMap.get("number");
        // Otherwise uses the same rule as commonOperation: the number if given, else assembleKey.
        return HRObjectUtils.isEmpty(numKey) ?assembleKey(paramMap) :String.valueOf(numKey);
    }

    /**
     * 校验聘用人员是否在基础资料中存在
     * @param dyMap  最后入库校验后的结果
     * @param paramMap  入参
     * @param operateMap 校验结果输出
     * @param entity  基础资料实体
     * @param field   基础资料字段
     * @param operatoeType 操作类型，新增或者编辑
     * @return
     */
    private Map<String, Object> checkEmployeeIsExist(Map<String,Object> dyMap, Map<String, Object> paramMap,Map<String ,String> operateMap,String entity,String field,String operatoeType){

        Object numKey = paramMap.get("number");
        // Builds errKey the same way as commonOperation, so messages land on the row's own entry.
        String errKey= HRObjectUtils.isEmpty(numKey) ?assembleKey(paramMap) :String.valueOf(numKey);
        Object fieldToValue = paramMap.get(field);
        // Only a Long is accepted; an Integer or string id gets the type message and a null value.
        if (fieldToValue instanceof Long){

            // queryOne by id, selecting id and number; no result means the employee is unknown.
            DynamicObject dynamicObject = queryBaseDataById(entity, (Long)fieldToValue);
            if (HRObjectUtils.isEmpty(dynamicObject)){
                //没有查到数据，记录，下一条数据处理下一个
                tipAssemble(operateMap,errKey,ResManager.loadKDString("%s对应的基础资料不存在，请检查；","BlackListServiceImpl_9","hrmp-hrpi-business",new Object[]{field}));
                dyMap.put(field,null);
                return dyMap;
            }
            //新增时校验该人员是否已在黑名单中
            if ("1".equals(operatoeType)){
                // For inserts, any existing blacklist record with this employee rejects the row
                // and stores null.
                QFilter employeeFilter=new QFilter("employee", "=",fieldToValue);
                DynamicObject[] blackListDys = HRPIBlackListRepository.getInstance().queryByFilter("id,number,employee", new QFilter[]{employeeFilter});
                if (blackListDys.length!=0){
                    tipAssemble(operateMap,errKey,ResManager.loadKDString("该人员已存在黑名单中；","BlackListServiceImpl_16","hrmp-hrpi-business",new Object[]{}));
                    dyMap.put(field,null);
                    return dyMap;
                }
            }
            dyMap.put(field,dynamicObject);
            return dyMap;
        }else {
            //数据类型不符合系统要求
            tipAssemble(operateMap,errKey,ResManager.loadKDString("%s数据类型不符合系统要求，请检查；","BlackListServiceImpl_11","hrmp-hrpi-business",new Object[]{field}));
            dyMap.put(field,null);
            return dyMap;
        }
    }

    /**
     * 组装操作返回结果
     * @param operateMap
     * @param errKey
     * @param tipMsg
     */
    private void tipAssemble(Map<String , String > operateMap,String errKey , String tipMsg){
        // Empty messages are ignored. Messages for the same key are concatenated in call order
        // with no separator added, so each text's own trailing punctuation separates them.
        if (HRStringUtils.isEmpty(tipMsg)){
            return;
        }
        String existedMsg = operateMap.get(errKey);
        if (HRObjectUtils.isEmpty(existedMsg)){
            operateMap.put(errKey,tipMsg);
        }else {
            operateMap.put(errKey,existedMsg+tipMsg);
        }
    }
    /**
     * 根据基础资料名称去查询基础资料实体
     * @param entityName 基础资料实体
     * @param name 录入的名称
     * @return
     */
    private DynamicObject[] queryBaseDataByName(String entityName,String name){
        // Matches the name exactly and selects only id and number. For haos_adminorghr only the
        // current version is matched, so older versions of the same org do not make a name match
        // several records.
        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper(entityName);
        QFilter filter=new QFilter("name", "=", name);

        if ("haos_adminorghr".equals(entityName)){
            QFilter isCurrentFileter=new QFilter("iscurrentversion", "=","1");
            return serviceHelper.query("id,number", new QFilter[]{filter,isCurrentFileter});
        }
        return serviceHelper.query("id,number", new QFilter[]{filter});
    }

    /**
     * 根据基础资料id去查询基础资料实体
     * @param entityName 基础资料实体
     * @param id 录入的id
     * @return
     */
    private DynamicObject queryBaseDataById(String entityName,Long id){
        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper(entityName);
        return serviceHelper.queryOne("id,number", id);
    }

    /**
     * 数据类型校验
     * @param paramMap
     */
    private Boolean checkParamDataType(Map<String, Object> paramMap) {
        // Only name and toreason are type-checked at this stage; the other references are
        // type-checked later by assembleBaseData.
        Object name = paramMap.get("name");
        Object toreason = paramMap.get("toreason");
        if (name instanceof String && toreason instanceof String){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     *  先按姓名
     * 组装数据校验，key值，数据分别要校验 姓名、手机号码或证件信息或邮箱都不能重复，用_号分隔组合的字段
     * @param paramMap
     * @return
     */
    private String assembleKey(Map<String, Object> paramMap){
        // Returns name_phone, else name_cardtype_cardnumber, else name_email, using the first
        // filled string in that order. For example, "Wang" with no phone and card "A", "123" gives
        // "Wang_A_123". A non-string name, or a name with no string contact, returns the empty
        // string.
        Object name = paramMap.get("name");
        Object phone = paramMap.get("phone");
        Object email = paramMap.get("email");
        Object cardtype = paramMap.get("cardtype");
        Object cardnumber = paramMap.get("cardnumber");
        if (name instanceof String){
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(name);
            if (!HRObjectUtils.isEmpty(phone)&&phone instanceof String){
                stringBuilder.append("_").append(phone);
                return stringBuilder.toString();
            }
            if (!HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber)&& cardtype instanceof String && cardnumber instanceof String){
                stringBuilder.append("_").append(cardtype).append("_").append(cardnumber);
                return stringBuilder.toString();
            }
            if (!HRObjectUtils.isEmpty(email)&& email instanceof String){
                stringBuilder.append("_").append(email);
                return stringBuilder.toString();
            }
        }
        return "";
    }

    /**
     * 必填参数校验
     * @param paramMap
     * @return
     */
    private Boolean checkMustParam(Map<String, Object> paramMap){
        // Name, toreason, issysperson, datasource and adminororg are all required for this add
        // path. Phone, email and card are checked later in commonOperation.
        Object name = paramMap.get("name");
        Object toreason = paramMap.get("toreason");
        Object issysperson = paramMap.get("issysperson");
        Object datasource = paramMap.get("datasource");
        Object adminororg = paramMap.get("adminororg");
        if (HRObjectUtils.isEmpty(name) || HRObjectUtils.isEmpty(toreason)||HRObjectUtils.isEmpty(issysperson)||HRObjectUtils.isEmpty(datasource)||HRObjectUtils.isEmpty(adminororg)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 校验证件类型和证件号码
     * @param paramMap
     * @param typeKey
     * @param numKey
     * @return
     */
    private Boolean checkCardInfoIsFull(Map<String, Object> paramMap,String typeKey,String numKey){
        Object cardtype = paramMap.get(typeKey);
        Object cardnumber = paramMap.get(numKey);
        // Fails only when exactly one of the pair is filled; both filled or both empty pass.
        if (!HRObjectUtils.isEmpty(cardtype) && HRObjectUtils.isEmpty(cardnumber)
                ||HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber) ){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * 根据查询条件标记删除黑名单数据
     *
     * @param paramMap 查询条件 @return
     */
    @Override
    public Map<String, Object> deleteBlackList(Map<String, Object> paramMap) {
        // Requires number and rmReason; failures use the code-less reply from resultMap.
        // Parameters are logged only after LogPrivacyUtil.filterPrivacyProp.
        if (CollectionUtils.isEmpty(paramMap) || HRObjectUtils.isEmpty(paramMap.get("number"))
                ||HRObjectUtils.isEmpty(paramMap.get("rmReason")) || HRObjectUtils.isEmpty("reReasonDetail")){
            LOGGER.info("BlackListServiceImpl.deleteBlackList.param={}", LogPrivacyUtil.filterPrivacyProp(paramMap));
          return resultMap(Boolean.FALSE,"param is empty or must param is empty",null);
        }
        // The finally block closes the transaction handle on every path, including the early
        // returns inside try.
        TXHandle tx = TX.required();
        try {
            Object number = paramMap.get("number");
            QFilter numFilter=new QFilter("number", "=",number);
            QFilter[] qFilters={numFilter};
            // The removal reason must resolve to exactly one hrpi_blacklistrmreason record by
            // name. Only its name string is carried on below.
            DynamicObject[] dynamicObjects = queryBaseDataByName("hrpi_blacklistrmreason", String.valueOf(paramMap.get("rmReason")));
            if (dynamicObjects.length==0||dynamicObjects.length>1){
                return resultMap(Boolean.FALSE,"rmreason base data do not exist or more than one by name",null);
            }
            // The record is located by blacklist number; a missing record returns failure before
            // anything changes.
            DynamicObject dynamicObject = HRPIBlackListRepository.getInstance().queryOne("", qFilters);
            if (HRObjectUtils.isEmpty(dynamicObject)){
                LOGGER.info("BlackListServiceImpl.deleteBlackList.queryByNumber.result={}",dynamicObject);
                return resultMap(Boolean.FALSE,"the person do not exist in black list",null);
            }
            HRPIBlackListRepository.getInstance().delAttmentEffect(dynamicObject);

            HRBaseServiceHelper rmServiceHelper=new HRBaseServiceHelper("hpfs_rmblacklist");
            // The empty hpfs_rmblacklist object carries the removal reason text and detail to the
            // log writer as its third argument; this method does not save it itself.
            DynamicObject rmDy = rmServiceHelper.generateEmptyDynamicObject();
            rmDy.set("rmreasonstr",paramMap.get("rmReason"));
            rmDy.set("rmreasondetail",paramMap.get("rmReasonDetail"));

            Map<String, Object> result = BlackListForPageUtils.getInstance().saveBlackListLog("2", dynamicObject, rmDy);
            // An empty log result, or one whose success is Boolean false, counts as failure, and the
            // removal is rolled back.
            if (CollectionUtils.isEmpty(result)||(result.get("success") instanceof Boolean && !((Boolean) result.get("success")))){
                tx.markRollback();
                return resultMap(Boolean.FALSE,"fail to save operation log",null);
            }

        }catch (Exception ex){
            LOGGER.error("BlackListServiceImpl.deleteBlackList.error",ex);
            tx.markRollback();
            return resultMap(Boolean.FALSE,ex.getMessage(),null);
        }finally {
            tx.close();
        }
        return resultMap(Boolean.TRUE,"delete success",null);
    }

    /**
     * 根据必填主证件 和 选填联系方式或者邮箱查询 黑名单信息
     *
     * @param paramMap @return
     */
    @Override
    public Map<String, Object> getBlacklistInfo(Map<String, Object> paramMap) {
        // The input maps caller keys to criteria maps. Any key whose value is not a map, or whose
        // card type and number are not filled together, fails the whole call with 303 and the
        // per-key reasons.
        Map<String,String> validateMap= validateCardTypeAndNum(paramMap);

        if (!CollectionUtils.isEmpty(validateMap)){

            return resultMapWithCode(Boolean.FALSE,"param check fail",validateMap,"303");
        }
        Map<String,String> paramKeyMap=new HashMap<>(paramMap.size());
        Set<String> fieldSet=new HashSet<>();
        // assembleQFilters builds one in-filter per field across all criteria. It also stores each
        // caller key under the concatenation of its criteria values and records which fields were
        // used.
        List<QFilter> filterList = assembleQFilters(paramMap,paramKeyMap,fieldSet);
        Map<String, Object> resultMap = new HashMap<>(paramMap.size());
        try {
            //按传入的各个字段分别生成in条件查询
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", filterList.toArray(new QFilter[]{}));
            List<Map<String, Object>> dyMapList = resultTransferList(dynamicObjects);
            if (CollectionUtils.isEmpty(dyMapList)){
                // No hits still counts as success, with code 301 and an empty data map.
                return resultMapWithCode(Boolean.TRUE,"success but no data",resultMap,"301");
            }
            assembleResultMap(dyMapList,resultMap,paramKeyMap,fieldSet);
            return resultMapWithCode(Boolean.TRUE,"success",resultMap,"300");
        }catch (Exception exe){
            LOGGER.error("BlackListServiceImpl.getBlacklistInfo.error",exe);
            return resultMapWithCode(Boolean.FALSE,"fail for exe",resultMap,"304");
        }
    }

    /**
     * 组装结果
     * @param dyMapList
     * @param resultMap
     */
    private void assembleResultMap(List<Map<String, Object>> dyMapList,Map<String, Object> resultMap,Map<String,String> paramKeyMap,Set<String> fieldSet) {
        LOGGER.info("BlackListServiceImpl.assembleResultMap.dyMapList={}",dyMapList);
        // For each record, rebuilds a key from the same fields in the same order as
        // assempleParamList: once with main-card values and once with the other card values. For
        // example, name "Li" with card type 5 and number "X1" gives "Li5X1", which matches a
        // record whose main card is type 5, number "X1".
        for (Map<String, Object> map : dyMapList) {
            StringBuilder mainCardKey = new StringBuilder();
            StringBuilder notMainCardKey = new StringBuilder();
            isContainKey(map,fieldSet,"name",mainCardKey,notMainCardKey);
            isContainKey(map,fieldSet,"phone",mainCardKey,notMainCardKey);
            isContainKey(map,fieldSet,"email",mainCardKey,notMainCardKey);
            isContainKey(map,fieldSet,"cardtype",mainCardKey,notMainCardKey);
            isContainKey(map,fieldSet,"cardnumber",mainCardKey,notMainCardKey);
            String mainKey = paramKeyMap.get(mainCardKey.toString());
            String notMainKey = paramKeyMap.get(notMainCardKey.toString());
                    // The main-card key is used when it matches a caller key, otherwise the
                    // other-card lookup. If neither matches, that lookup is null and the record is
                    // stored under a null key.
                    resultMap.put(HRStringUtils.isEmpty(mainKey)?notMainKey:mainKey,map);
        }
    }

    private void isContainKey(Map<String, Object> map,Set<String> fieldSet,String fieldKey,StringBuilder mainCardKey,StringBuilder notMainCardKey){
        // Only fields that some criterion used take part, keeping record keys aligned with
        // criteria keys. Card fields read the maincard* values for the main key and the plain card
        // values for the other.
        if (fieldSet.contains(fieldKey)){
            if ("cardtype".equals(fieldKey)){
                mainCardKey.append(map.get("maincardtypeid"));
                notMainCardKey.append(map.get("cardtypeid"));
                return;
            }
            if ("cardnumber".equals(fieldKey)){
                mainCardKey.append(map.get("maincardnumber"));
                notMainCardKey.append(map.get("cardnumber"));
                return;
            }
            mainCardKey.append(map.get(fieldKey));
            notMainCardKey.append(map.get(fieldKey));
        }
    }

    /**
     * 组装查询的条件
     * @param paramMap
     * @return
     */
    private List<QFilter> assembleQFilters(Map<String, Object> paramMap,Map<String,String> paramKeyMap,Set<String> fieldSet){
        List<QFilter> filterList=new ArrayList<>();

        List<Object> nameList=new ArrayList<>();
        List<Object> cardtypeList=new ArrayList<>();
        List<Object> cardnumberList=new ArrayList<>();
        List<Object> emailList=new ArrayList<>();
        List<Object> phoneList=new ArrayList<>();
        // Each value is cast to a map; validateCardTypeAndNum has already returned 303 for any key
        // whose value is not a map.
        for (Map.Entry<String, Object> stringObjectEntry : paramMap.entrySet()) {
            StringBuilder stringKey = new StringBuilder();
            String key = stringObjectEntry.getKey();
            Map<String, Object> value = (Map<String, Object>)stringObjectEntry.getValue();
            assempleParamList(value,nameList,stringKey,"name",fieldSet);
            assempleParamList(value,phoneList,stringKey,"phone",fieldSet);
            assempleParamList(value,emailList,stringKey,"email",fieldSet);
            assempleParamList(value,cardtypeList,stringKey,"cardtype",fieldSet);
            assempleParamList(value,cardnumberList,stringKey,"cardnumber",fieldSet);
            // Criteria with identical values produce the same key string, so the later caller key
            // replaces the earlier one.
            paramKeyMap.put(stringKey.toString(),key);
        }
        assembleFilterList(filterList,nameList,"name");
        assembleFilterList(filterList,phoneList,"phone");
        assembleFilterList(filterList,emailList,"email");
        assembleFilterList(filterList,cardtypeList,"entryentity.cardtype");
        assembleFilterList(filterList,cardnumberList,"entryentity.cardnumber");

        return filterList;
    }

    private void assembleFilterList(List<QFilter> filterList ,List<Object> paramList,String fieldKey){
        // A field that no criterion filled adds no filter.
        if (!CollectionUtils.isEmpty(paramList)){
            filterList.add(new QFilter(fieldKey,"in",paramList));
        }
    }

    private void assempleParamList(Map<String, Object> value,List<Object> list,StringBuilder stringKey,String fieldKey,Set<String> fieldSet){
        Object fieldValue = value.get(fieldKey);
        // Empty values are left out of both the value list and the key string, and the field is
        // marked used only when some criterion fills it.
        if (!HRObjectUtils.isEmpty(fieldValue)){
            list.add(fieldValue);
            stringKey.append(fieldValue);
            fieldSet.add(fieldKey);
        }
    }


    /**
     * 校验证件类型和证件号码
     * @param paramMap
     * @return
     */
    private Map<String,String> validateCardTypeAndNum(Map<String, Object> paramMap) {
        Map<String ,String> validateMap=new HashMap<>(paramMap.size());
        for (Map.Entry<String, Object> stringObjectEntry : paramMap.entrySet()) {
            String key = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();
            // Values that are not maps are reported and skipped. The rest follow the same
            // both-or-neither card rule as checkCardInfoIsFull.
            if (!(value instanceof Map)){
                validateMap.put(key,"value data type error");
                continue;
            }
            Map<String, Object> map = (Map<String, Object>)value;
            Object cardtype = map.get("cardtype");
            Object cardnumber = map.get("cardnumber");
            if (!HRObjectUtils.isEmpty(cardtype) && HRObjectUtils.isEmpty(cardnumber)
                    ||HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber) ){
                validateMap.put(key,"cardtype and cardnumber should keep consistent.");
            }
        }
        LOGGER.info("BlackListServiceImpl.validateCardTypeAndNum.result={}",validateMap);
        return validateMap;
    }

    /**
     * 不带编码的Map
     * @param result 是否成功
     * @param msg 返回消息
     * @param data 保存结果信息
     * @return
     */
    private Map<String, Object> resultMap(Boolean result, String msg, Object data){
        // Base reply shape; deleteBlackList uses it as is, and the other operations add a code
        // through resultMapWithCode.
        Map<String, Object> resultMap=new HashMap<>();
        resultMap.put("success",result);
        resultMap.put("message",msg);
        resultMap.put("data",data);
        return resultMap;
    }

    /**
     * 带编码的Map
     * @param result 是否成功
     * @param msg 返回消息
     * @param data 保存结果信息
     * @param code 状态码
     * @return
     */
    private Map<String, Object> resultMapWithCode(Boolean result, String msg, Object data,String code){
        Map<String, Object> resultMap=resultMap(result,msg,data);
        // Codes used in this class: 300 all success, 301 partial or empty success, 302 input
        // rejected, 303 query criteria invalid, 304 failure.
        resultMap.put("code",code);
        return resultMap;
    }


    private Boolean validateParamIsEmpty(List<Map<String, Object>> paramList){
       return CollectionUtils.isEmpty(paramList);
    }

    /**
     * 数据超过1000条就返回错误
     * @param paramList
     * @return
     */
    private Boolean validateParamSize(List<Map<String, Object>> paramList){
        // Strictly more than 1000 rows counts as too many.
        return paramList.size()>1000;
    }

    /**
     * 必填参数的校验
     * @param paramList
     * @return
     */
    private String validateMustParamBatch(List<Map<String, Object>> paramList){
        for (Map<String, Object> map : paramList) {
            // Each row needs employee as a Long, and name, toreason, datasource and issysperson as
            // strings. The first row breaking any rule returns its message, and later rows are not
            // read.
            Object employee = map.get("employee");
            Object name = map.get("name");
            Object toreason = map.get("toreason");
            Object datasource = map.get("datasource");
            Object issysperson = map.get("issysperson");
            if (HRObjectUtils.isEmpty(employee)||HRObjectUtils.isEmpty(name)||HRObjectUtils.isEmpty(toreason)||HRObjectUtils.isEmpty(datasource)||HRObjectUtils.isEmpty(issysperson)){
                return ResManager.loadKDString("必填参数不能为空，请修改。","BlackListServiceImpl_3","hrmp-hrpi-business",new Object[0]);
            }
            if (!((employee instanceof Long)&&(name instanceof String)&&(toreason instanceof String)&&(datasource instanceof String)&&issysperson instanceof String)){
                return ResManager.loadKDString("必填参数数据类型不正确，请修改。","BlackListServiceImpl_28","hrmp-hrpi-business",new Object[0]);
            }
            String datasourceStr=String.valueOf(datasource);
            //数据来源为3时，需要校验离职日期
            if ("3".equals(datasourceStr)){
                // Data source "3" rows also need quitdate, though its type is not checked.
                Object quitdate = map.get("quitdate");
                if (HRObjectUtils.isEmpty(quitdate)){
                    return ResManager.loadKDString("离职人员的离职日期不能为空，请修改。","BlackListServiceImpl_29","hrmp-hrpi-business",new Object[0]);
                }

            }

        }
        return "";
    }

    /**
     * 根据人员的内部ID，去获取人员的离职信息
     * @param paramList
     * @return
     */
    private Map<String, Object> getQuitInfByEmpId(List<Map<String, Object>> paramList){
        // Ids are parsed from each row's employee string form. The returned map is read by
        // assembleSysPersonBlacklist with String.valueOf(employee) keys.
        List<Long> empIdList = paramList.stream().map(map -> Long.valueOf(String.valueOf(map.get("employee")))).collect(Collectors.toList());
        BlackListEmpInfoService empInfoService = new BlackListEmpInfoServiceImpl();
        return empInfoService.queryOutEmpInfoByEmpId(empIdList);
    }

    /**
     * 人员的离职信息与页面上选择的字段组装成黑名单入库的数据
     * @param paramList
     * @param quitInfoMap
     * @return
     */
    private List<Map<String, Object>> assembleSysPersonBlacklist(List<Map<String, Object>> paramList, Map<String, Object> quitInfoMap, Map<String,String> operateMap) {

        // First pass merges each caller row into its quit map in place. A row whose id has no map
        // entry gets a not-found message under that id.
        for (Map<String, Object> map : paramList) {
            String datasource = String.valueOf(map.get("datasource"));
            String empIdStr = String.valueOf(map.get("employee"));
            Object quitInfoObj = quitInfoMap.get(empIdStr);
            if (HRObjectUtils.isEmpty(quitInfoObj)||!(quitInfoObj instanceof Map)){
                operateMap.put(empIdStr,ResManager.loadKDString("根据企业人ID查不到离职人员信息。","BlackListServiceImpl_27","hrmp-hrpi-business",new Object[0]));

            }else {
                Map<String, Object> quitDyMap = (Map<String, Object>)quitInfoObj;

                // The caller's person type, data source and detail overwrite the quit record's
                // values. toreason is then resolved by name into the same quit map, with any
                // errors keyed by getErrKey.
                quitDyMap.put("issysperson",map.get("issysperson"));

                quitDyMap.put("datasource",map.get("datasource"));

                quitDyMap.put("reasondetail",map.get("reasondetail"));
                //黑名单原因
                assembleBaseData(quitDyMap, map,operateMap,"hrpi_toblacklistreason", "toreason");
                // An unresolved reason is left null with a message, and the row is not saved.
                if (quitDyMap.get("toreason") == null) {
                    quitInfoMap.remove(empIdStr);
                    continue;
                }

                // For data source "3", phone and email override only when sent. Quit reason, type,
                // date and creator are always copied, even when null.
                if ("3".equals(datasource)){
                    //数据来源为3时，把人员的手机、邮箱和离职信息填写上去
                    if (!HRObjectUtils.isEmpty(map.get("phone"))) {
                        quitDyMap.put("phone", map.get("phone"));
                    }
                    if (!HRObjectUtils.isEmpty(map.get("email"))){
                        quitDyMap.put("email", map.get("email"));
                    }
                    quitDyMap.put("quitreason",map.get("quitreason"));

                    quitDyMap.put("quittype",map.get("quittype"));

                    quitDyMap.put("quitdate",map.get("quitdate"));

                    quitDyMap.put("creator",map.get("creator"));

                }

            }
        }

        List<Map<String, Object>> blacklistInfoMapList = new ArrayList<>(quitInfoMap.size());

        final Set<Map.Entry<String, Object>> entries = quitInfoMap.entrySet();

        // Second pass uses an explicit iterator so entries that are not maps can be removed from
        // quitInfoMap itself. The caller later marks every remaining key as inserted, so removed
        // ids keep their not-found message.
        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            Object value = entry.getValue();
            String key = entry.getKey();
            if (HRObjectUtils.isEmpty(value)||!(value instanceof Map)) {
                operateMap.put(key,ResManager.loadKDString("根据企业人ID查不到离职人员信息。","BlackListServiceImpl_27","hrmp-hrpi-business",new Object[0]));
                iterator.remove();
                continue;
            }
            Map<String, Object> objDyMap = (Map<String, Object>)value;
            // These merged quit maps are the rows that assembleDy turns into new blacklist
            // records.
            blacklistInfoMapList.add(objDyMap);

        }
        return blacklistInfoMapList;
    }


}
