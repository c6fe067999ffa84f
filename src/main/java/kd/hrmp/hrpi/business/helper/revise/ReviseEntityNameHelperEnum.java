/*
 * Maps each base entity name to its revise entity, revise log entity and revise tree sort order,
 * and keeps two static per-entity field lists: fields to hide when comparing, and fields shown in
 * the revise tree. The static lookups scan the constants in declaration order and return "" when
 * nothing matches. The field lists are keyed by base entity name, so callers resolve a revise or
 * log name back to its base name before asking for fields. All state lives in static members and
 * enum constants shared by every caller.
 */
package kd.hrmp.hrpi.business.helper.revise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Each constant carries four strings in constructor order: base entity, revise entity, revise log
 * entity and an order-by clause; the lookups below compare against the first two only.
 */
public enum ReviseEntityNameHelperEnum {

	/**任职经历*/
	REVISE_EMP_POS_ORG_RAL("hrpi_empposorgrel", "hspm_revempposorgrel", "hspm_revempposlog", "startdate desc,enddate desc,bsed desc"),
	/**职业信息*/
	REVISE_EMP_ENTREL("hrpi_empentrel", "hspm_revempentrel", "hspm_revempentrellog", "startdate desc,enddate desc,bsed desc"),
	/**试用期*/
	REVISE_TRIAL_PERIOD("hrpi_trialperiod", "hspm_revtrialperiod", "hspm_revtrialperiodlog", "startdate desc,enddate desc,bsed desc"),
	REVISE_EMP_JOBREL("hrpi_empjobrel", "hspm_revempjobrel", "hspm_revempjobrellog", "startdate desc,enddate desc,bsed desc"),
	REVISE_BASE_LOCATION("hrpi_baselocation", "hspm_revbaselocation", "hspm_revbaselocationlog", "startdate desc,enddate desc,bsed desc"),
	REVISE_CONTR_WORKLOC("hrpi_contrworkloc", "hspm_revcontrworkloc", "hspm_revcontrworkloclog", "startdate desc,enddate desc,bsed desc"),
	/**
	 * Every constant uses the same order-by, so tree nodes sort by startdate descending, then
	 * enddate, then bsed on ties.
	 */
	REVISE_Emp_Non_Ent_Rel("hrpi_empnonentrel", "hspm_revempnonentrel", "hspm_revempnonentrellog", "startdate desc,enddate desc,bsed desc");

	private String baseEntityName;//原始信息

	private String reviseEntityName;//修订数据

	private String reviseLogEntityName;//修订记录信息

	private String reviseTreeOrderBy;//修订树的排序

	/**
	 * Filled only in the static block below; an entity absent here makes
	 * getCompareExcludeFieldList fail.
	 */
	private static Map<String, List<String>> entityNameVsExcludePropListMap = new HashMap<>();//实体与排除不显示的字段对应关系
	/**
	 * Prepended to every per-entity exclude list in the static block, so each of those lists ends
	 * up with these 28 names first.
	 */
	private static List<String> COMMON_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("id", "multilanguagetext",
			"createtime", "modifytime", "modifier", "creator", "masterid", "initdatasource", "initstatus", "initbatch",
			"boid", "iscurrentversion", "datastatus", "sourcevid", "firstbsed", "changebsed", "bred", "brled", "brfd",
			"ismodify", "bsed", "bsled", "changedescription", "hisversion", "person", "revisereason", "revisedesc","issingle"));//不显示的基础通用字段
	private static List<String> REVEMPPOSORGREL_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("positionvid", "isexistprobation",
			"depemp", "businessstatus", "isinsystem",
			"employee", "startprobation", "endprobation", "servicelength", "adminorgvid", "sysenddate", "jobvid", "number", "cmpemp", "workplace", "stdpositionvid", "darkposition", "laborrelrecord", "empposing"));//不显示的字段
	private static List<String> REVEMPENTREL_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("employee", "empnumber", "onboardsource",
			"businessstatus", "sysenddate",
			"preemployee", "oldempnumber", "laborsubcate", "number", "candidate", "mid", "inheritnumber"));//不显示的字段
	private static List<String> REVTRIALPERIOD_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("employee", "businessstatus", "sysenddate",
			"regcomment", "regcategory"));//不显示的字段
	private static List<String> REVEMPJOBREL_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("employee","company",
			"sysenddate", "adminorg", "businessstatus", "joblength", "jobclasslongname"));//不显示的字段
	private static List<String> REVBASELOCATION_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("employee",
			"sysenddate", "businessstatus"));//不显示的字段
	private static List<String> REVCONTRWORKLOC_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("employee",
			"sysenddate", "businessstatus"));//不显示的字段
	private static List<String> REVEMPNONENTREL_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("employee",
			"sysenddate", "businessstatus", "issingle"));//不显示的字段

	/**
	 * Holds the tree lists themselves rather than copies, so getTreeFieldList hands out these
	 * shared instances.
	 */
	private static Map<String, List<String>> entityNameVsTreePropNameListMap = new HashMap<>();//实体与树显示的字段对应关系
	private static List<String> REVEMPPOSORGREL_TREE_PROP = new ArrayList<>(Arrays.asList("startdate",
			"enddate", "company", "adminorg", "apositiontype", "stdposition", "job", "position"));//树显示的字段
	private static List<String> REVEMPENTREL_TREE_PROP = new ArrayList<>(Arrays.asList("startdate",
			"enddate", "enterprise", "laborreltype", "laborrelstatus"));//树显示的字段
	private static List<String> REVTRIALPERIOD_TREE_PROP = new ArrayList<>(Arrays.asList("startdate",
			"enddate"));//树显示的字段
	private static List<String> REVEMPJOBREL_TREE_PROP = new ArrayList<>(Arrays.asList("startdate",
			"enddate", "job", "joblevel", "jobgrade"));//树显示的字段
	private static List<String> REVBASELOCATION_TREE_PROP = new ArrayList<>(Arrays.asList("startdate",
			"enddate", "location"));//树显示的字段
	private static List<String> REVCONTRWORKLOC_TREE_PROP = new ArrayList<>(Arrays.asList("startdate",
			"enddate", "agreedlocation"));//树显示的字段
	private static List<String> REVEMPNONENTREL_TREE_PROP = new ArrayList<>(Arrays.asList("startdate",
			"enddate", "enterprise"));//树显示的字段

	static{
		// This block must stay after the list declarations above, because static initializers run
		// in text order and moving it earlier would call addAll on lists that are still null.
		REVEMPPOSORGREL_EXCLUDE_PROP.addAll(0, COMMON_EXCLUDE_PROP);
		entityNameVsExcludePropListMap.put("hrpi_empposorgrel", REVEMPPOSORGREL_EXCLUDE_PROP);
		REVEMPENTREL_EXCLUDE_PROP.addAll(0, COMMON_EXCLUDE_PROP);
		entityNameVsExcludePropListMap.put("hrpi_empentrel", REVEMPENTREL_EXCLUDE_PROP);
		REVTRIALPERIOD_EXCLUDE_PROP.addAll(0, COMMON_EXCLUDE_PROP);
		entityNameVsExcludePropListMap.put("hrpi_trialperiod", REVTRIALPERIOD_EXCLUDE_PROP);
		REVEMPJOBREL_EXCLUDE_PROP.addAll(0, COMMON_EXCLUDE_PROP);
		entityNameVsExcludePropListMap.put("hrpi_empjobrel", REVEMPJOBREL_EXCLUDE_PROP);
		REVBASELOCATION_EXCLUDE_PROP.addAll(0, COMMON_EXCLUDE_PROP);
		entityNameVsExcludePropListMap.put("hrpi_baselocation", REVBASELOCATION_EXCLUDE_PROP);
		REVCONTRWORKLOC_EXCLUDE_PROP.addAll(0, COMMON_EXCLUDE_PROP);
		entityNameVsExcludePropListMap.put("hrpi_contrworkloc", REVCONTRWORKLOC_EXCLUDE_PROP);
		// This list already contains "issingle", which the common list also has, so the merged
		// list holds it twice; addAll keeps duplicates.
		REVEMPNONENTREL_EXCLUDE_PROP.addAll(0, COMMON_EXCLUDE_PROP);
		entityNameVsExcludePropListMap.put("hrpi_empnonentrel", REVEMPNONENTREL_EXCLUDE_PROP);

		// Tree lists get no common prefix; each holds only its own names, always starting with
		// startdate and enddate.
		entityNameVsTreePropNameListMap.put("hrpi_empposorgrel", REVEMPPOSORGREL_TREE_PROP);
		entityNameVsTreePropNameListMap.put("hrpi_empentrel", REVEMPENTREL_TREE_PROP);
		entityNameVsTreePropNameListMap.put("hrpi_trialperiod", REVTRIALPERIOD_TREE_PROP);
		entityNameVsTreePropNameListMap.put("hrpi_empjobrel", REVEMPJOBREL_TREE_PROP);
		entityNameVsTreePropNameListMap.put("hrpi_baselocation", REVBASELOCATION_TREE_PROP);
		entityNameVsTreePropNameListMap.put("hrpi_contrworkloc", REVCONTRWORKLOC_TREE_PROP);
		entityNameVsTreePropNameListMap.put("hrpi_empnonentrel", REVEMPNONENTREL_TREE_PROP);
	}

	private ReviseEntityNameHelperEnum(String baseEntityName, String reviseEntityName, String reviseLogEntityName, String reviseTreeOrderBy) {
		this.baseEntityName = baseEntityName;
		this.reviseEntityName = reviseEntityName;
		this.reviseLogEntityName = reviseLogEntityName;
		this.reviseTreeOrderBy = reviseTreeOrderBy;
	}

	/**
	 * 根据原始实体获取修订记录实体名
	 */
	public static String getLogEntityNameByBaseEntityName(String inBaseEntityName) {
		// A linear scan over the seven constants; if two ever shared a base name, the one declared
		// first would win.
		ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
		for (ReviseEntityNameHelperEnum value : values) {
			String baseEntityName = value.getBaseEntityName();
			// Calling equals on the constant's value means a null argument simply matches nothing
			// and yields "".
			if (baseEntityName.equals(inBaseEntityName)) {
				return value.getReviseLogEntityName();
			}
		}

		// An unknown base name yields "" rather than null, so callers test for emptiness, not
		// null.
		return "";
	}

	/**
	 * 根据原始实体名获取修订实体名
	 */
	public static String getEntityNameByBaseEntityName(String inBaseEntityName) {
		ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
		for (ReviseEntityNameHelperEnum value : values) {
			String baseEntityName = value.getBaseEntityName();
			if (baseEntityName.equals(inBaseEntityName)) {
				return value.getReviseEntityName();
			}
		}

		return "";
	}

	/**
	 * 根据修订实体名获取原始实体名
	 */
	public static String getBaseEntityNameByReviseEntityName(String inEntityName) {
		ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
		for (ReviseEntityNameHelperEnum value : values) {
			String entityName = value.getReviseEntityName();
			// Here equals is called on the argument, so a null revise name throws
			// NullPointerException instead of returning "".
			if (inEntityName.equals(entityName)) {
				return value.getBaseEntityName();
			}
		}

		return "";
	}

	/**
	 * Goes from revise entity to log entity without a base name, e.g. "hspm_revtrialperiod" gives
	 * "hspm_revtrialperiodlog"; an unknown name gives "".
	 */
	public static String getLogEntityNameByReviseEntityName(String inReviseEntityName) {
		ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
		for (ReviseEntityNameHelperEnum value : values) {
			String entityName = value.getReviseEntityName();
			if (inReviseEntityName.equals(entityName)) {
				return value.getReviseLogEntityName();
			}
		}

		return "";
	}

	/**
	 * 获取修订树排序
	 */
	public static String getReviseOrderByByBaseEntityName(String inBaseEntityName) {
		ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
		for (ReviseEntityNameHelperEnum value : values) {
			String baseEntityName = value.getBaseEntityName();
			if (baseEntityName.equals(inBaseEntityName)) {
				return value.getReviseTreeOrderBy();
			}
		}

		return "";
	}

	/**
	 * Only three of the seven entities have a page name; the other four and any unknown name get
	 * "".
	 */
	public static String getPageNameByBaseEntityName(String baseEntityName) {
		if (HRStringUtils.equals(baseEntityName, "hrpi_empposorgrel")) {
			// loadKDString looks up the text under this key in the "hrmp-hrpi-business" resource
			// project and uses the Chinese literal as the default text.
			return ResManager.loadKDString("任职经历", "ReviseEntityNameHelperEnum_0", "hrmp-hrpi-business",
					new Object[0]);
		}
		if (HRStringUtils.equals(baseEntityName, "hrpi_empentrel")) {
			return ResManager.loadKDString("职业信息" , "ReviseEntityNameHelperEnum_1", "hrmp-hrpi-business",
					new Object[0]);
		}

		if (HRStringUtils.equals(baseEntityName, "hrpi_trialperiod")) {
			return ResManager.loadKDString("试用期", "ReviseEntityNameHelperEnum_2", "hrmp-hrpi-business",
					new Object[0]);
		}

		return "";
	}

	public static List<String> getCompareExcludeFieldList(String baseEntityName) {
		// An unmapped base name returns null here, and the stream call on the next line then
		// throws NullPointerException.
		List<String> list = entityNameVsExcludePropListMap.get(baseEntityName);//排除不显示的字段列表
		// 按字段名排序后返回
		return list.stream().sorted().collect(Collectors.toList());
	}

	public static List<String> getTreeFieldList(String baseEntityName) {
		// Unlike the exclude lists, this returns the shared list unsorted and uncopied, so a
		// caller that adds or removes names changes what every later call sees; an unmapped name
		// returns null.
		return entityNameVsTreePropNameListMap.get(baseEntityName);
	}

	public String getBaseEntityName() {
		return baseEntityName;
	}

	/**
	 * Enum constants are single shared instances, so any setter changes the value for every later
	 * lookup in the whole program, not just for one caller.
	 */
	public void setBaseEntityName(String baseEntityName) {
		this.baseEntityName = baseEntityName;
	}

	public String getReviseEntityName() {
		return reviseEntityName;
	}

	public void setReviseEntityName(String reviseEntityName) {
		this.reviseEntityName = reviseEntityName;
	}

	public String getReviseLogEntityName() {
		return reviseLogEntityName;
	}

	public void setReviseLogEntityName(String reviseLogEntityName) {
		this.reviseLogEntityName = reviseLogEntityName;
	}

	/**
	 * Read by getReviseOrderByByBaseEntityName, which returns this value when the base name
	 * matches.
	 */
	public String getReviseTreeOrderBy() {
		return reviseTreeOrderBy;
	}

	public void setReviseTreeOrderBy(String reviseTreeOrderBy) {
		this.reviseTreeOrderBy = reviseTreeOrderBy;
	}
}
