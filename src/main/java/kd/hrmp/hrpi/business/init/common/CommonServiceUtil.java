/*
 * Static helpers shared by import services. They check the format of resident identity card
 * numbers and copy import rows into target-entity instances. They also group and index rows by a
 * property and build error text. They fill employee and person on import rows from current
 * employees matched by employee number and, when present, start date. Only the constant tables are
 * shared, and no call keeps state.
 */
package kd.hrmp.hrpi.business.init.common;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * Checks and row helpers shared by the module's import services and the blacklist.
 */
public class CommonServiceUtil {

    /**
     * One weight per position of the first 17 characters; index i weights character i.
     */
    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * Indexed by the weighted sum modulo 11, so each of the 11 remainders maps to a character. A
     * remainder of 2 expects 'X'.
     */
    private static final String ID_CARD_CHECK_CODES = "10X98765432";

    private static final String EMP_NUMBER = "empnumber";

    /**
     * uuuu is used because STRICT resolving with yyyy would need an era. STRICT rejects impossible
     * days, such as the 31st of a 30-day month, instead of moving them.
     */
    private static final DateTimeFormatter BIRTHDAY = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    /**
     * Whether the number is a valid resident identity card number of the country: for "CN01" the 18-character
     * form (17 digits, a birth date that exists and is not in the future, the check character) or the older
     * 15-digit form. Other countries have no format rule here.
     *
     * @param credentialsTypeId the credential type, not needed by the country rules
     */
    public static boolean validIdentityCardNo(Long credentialsTypeId, String countryCode, String cardNo) {
        // Other countries return true before the null check, so a null number passes for them.
        if (!"CN01".equals(countryCode)) {
            return true;
        }
        if (cardNo == null) {
            return false;
        }
        // Trimming and uppercasing let surrounding spaces and a lowercase x check character pass.
        String number = cardNo.trim().toUpperCase();
        if (number.matches("\\d{15}")) {
            // The 15-digit form carries a six-digit yyMMdd birth date at positions 6 to 11, read
            // as a 19xx year, and has no check character.
            return validBirthday("19" + number.substring(6, 12));
        }
        if (!number.matches("\\d{17}[0-9X]") || !validBirthday(number.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        return ID_CARD_CHECK_CODES.charAt(sum % 11) == number.charAt(17);
    }

    private static boolean validBirthday(String text) {
        try {
            // A birth date of today passes; only a later date fails. LocalDate.now() uses the
            // system default time zone.
            return !LocalDate.parse(text, BIRTHDAY).isAfter(LocalDate.now());
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * 新建目标实体数据，复制导入数据的id及指定字段（导入数据中存在的字段）
     */
    public static DynamicObject buildDy(DynamicObjectType targetType, DynamicObject source, String[] fields) {
        DynamicObject target = (DynamicObject) targetType.createInstance();
        DataEntityPropertyCollection sourceProperties = source.getDataEntityType().getProperties();
        target.set("id", source.getLong("id"));
        for (String field : fields) {
            if (sourceProperties.containsKey(field)) {
                target.set(field, source.get(field));
            }
        }
        return target;
    }

    /**
     * 按属性路径的值分组
     */
    public static Map<String, List<DynamicObject>> getGroup(String propPath, List<DynamicObject> data) {
        Map<String, List<DynamicObject>> groupMap = new HashMap<>(16);
        // Rows keep their list order inside a group, and rows with a null value share the null
        // key.
        data.forEach(dy -> groupMap.computeIfAbsent(dy.getString(propPath), key -> new ArrayList<>()).add(dy));
        return groupMap;
    }

    /**
     * 查询实体数据，按keyPath的值建立映射，同一key取第一条
     */
    public static Map<String, DynamicObject> getInfo(QFilter filter, String selectFields, String keyPath, String entityNumber) {
        DynamicObject[] dys = new HRBaseServiceHelper(entityNumber).query(selectFields, new QFilter[] {filter});
        Map<String, DynamicObject> infoMap = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            // keyPath must be among selectFields. putIfAbsent keeps the first row the query
            // returns for each key.
            infoMap.putIfAbsent(dy.getString(keyPath), dy);
        }
        return infoMap;
    }

    /**
     * 追加一条错误信息，每条以换行结束
     */
    public static void addErrorMsg(StringBuilder msg, String errorMsg) {
        msg.append(errorMsg).append('\n');
    }

    /**
     * 根据工号（及开始日期字段有值时的同一天入职）匹配当前员工，补充导入数据的员工和人员
     *
     * @param data           导入数据
     * @param startDateField 导入数据的开始日期字段
     * @param empFilter      员工的附加过滤条件，可为空
     */
    public static void initEmpAndNewPerson(List<DynamicObject> data, String startDateField, QFilter empFilter) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        DataEntityPropertyCollection properties = data.get(0).getDataEntityType().getProperties();
        boolean useStartDate = properties.containsKey(startDateField);
        // Rows without an employee number add nothing to the query and later match no employee.
        Set<String> empNumbers = data.stream().map(dy -> dy.getString(EMP_NUMBER)).filter(Objects::nonNull).collect(Collectors.toSet());
        QFilter filter = new QFilter(EMP_NUMBER, "in", empNumbers);
        filter.and(QFilterUtil.getCurrentQf());
        if (null != empFilter) {
            filter.and(empFilter);
        }
        DynamicObject[] empDys = HRPIEmployeeRepository.employeeServiceHelper.query("id,person,empnumber,startdate", filter.toArray());
        Map<String, List<DynamicObject>> empMap = Arrays.stream(empDys).collect(Collectors.groupingBy(emp -> emp.getString(EMP_NUMBER)));
        for (DynamicObject dy : data) {
            // Rows with no matching employee get null in employee and person, which replaces any
            // earlier value.
            List<DynamicObject> emps = empMap.getOrDefault(dy.getString(EMP_NUMBER), new ArrayList<>(0));
            // Dates compare as yyyy-MM-dd text, so the time of day is ignored. Without a start
            // date, the first employee with the number is taken.
            String startDate = useStartDate && null != dy.getDate(startDateField) ? HRDateTimeUtils.format(dy.getDate(startDateField), "yyyy-MM-dd") : null;
            // Example: two current employees share number E1 with different start days. A row
            // whose start date equals the second employee's picks the second.
            DynamicObject emp = emps.stream()
                .filter(e -> null == startDate || HRStringUtils.equals(startDate, HRDateTimeUtils.format(e.getDate("startdate"), "yyyy-MM-dd")))
                .findFirst().orElse(null);
            if (properties.containsKey("employee")) {
                dy.set("employee", emp);
            }
            if (properties.containsKey("person")) {
                dy.set("person", null == emp ? null : emp.get("person"));
            }
        }
    }
}
