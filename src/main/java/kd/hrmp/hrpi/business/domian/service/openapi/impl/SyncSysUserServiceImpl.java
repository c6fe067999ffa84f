/*
 * Pushes person data to system users in the background and maps lookup values to person ids.
 * syncSysUser loads the persons' number and name and tags each record as coming from the open API.
 * It then hands the whole list to HRPIOperationServiceImpl in a single call on a shared thread
 * pool. getPersonIdsByOts queries a given entity for current-version rows whose key field matches
 * the given values.
 */
package kd.hrmp.hrpi.business.domian.service.openapi.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.business.domian.service.openapi.ISyncSysUserService;

public class SyncSysUserServiceImpl implements ISyncSysUserService {

	private static final String SYNCTYPE = "synctype";

	private static final String OPEN_API = "openAPI";

	private static final String PERSONID = "personid";

	/**
	 * The pool is static with five fixed threads, so every instance shares it. Sync requests
	 * beyond five running at once wait for a free thread.
	 */
	private static ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool( "SyncSysUserService", 5 );
	private static final Log LOG = LogFactory.getLog(SyncSysUserServiceImpl.class);

	@Override
	public void syncSysUser(List<Long> personIds) {
		// personIds.size() is read on the caller's thread, so a null list throws here, before
		// anything is submitted.
		LOG.info("sendChangeInfoSyncToSysUserStart , sync sys_user after openAPI update/save , person size : {}", personIds.size());
		// The caller returns at once and never sees the result or any exception thrown inside the
		// task. The task reads personIds later, so the list should not be changed after the call.
		THREAD_POOL.execute(() -> {
			DynamicObject[] baseInfo = HRPIPersonRepository.getPersonInfo4SysUser(personIds);
			if (baseInfo != null && baseInfo.length > 0) {
				List<Map<String, Object>> userList = new ArrayList<>(baseInfo.length);
				for (DynamicObject dy : baseInfo) {
					// Each user map carries personid, number, name and the synctype marker read by
					// the sync service.
					Map<String, Object> temp = new HashMap<>(16);
					temp.put(PERSONID, dy.getLong("id"));
					temp.put("number", dy.getString("number"));
					temp.put("name", dy.getString("name"));
					// 标识用户数据来自于变动接口
					temp.put(SYNCTYPE, OPEN_API);
					userList.add(temp);
				}
				Map<String, Object> result = HRPIOperationServiceImpl.getInstance().syncPersonToSysUer(userList);
				LOG.info(MessageFormat.format("entityName,syncPersonToSysUer:{0}", result));
			}
		});
	}

	@Override
	public List<Long> getPersonIdsByOts(List<Object> numbers, String key,String tableEntity) {
		LOG.info("start fill the person id by {} ... ", tableEntity);
		HRBaseServiceHelper ormHelper = new HRBaseServiceHelper(tableEntity);
		// Only rows with iscurrentversion equal to "1" are matched. The selected fields are id
		// plus the key field.
		DynamicObject[] objects = ormHelper.query("id" + ","+key, new QFilter[]{
				new QFilter(key, "in", numbers),
				new QFilter("iscurrentversion", "=", "1")
		});

		// Primary keys are deduplicated in order of first appearance. For example, rows with ids
		// 5, 7, 5 give [5, 7]. A primary key that is not a Long fails the cast.
		return Arrays.stream(objects)
				.map(dy -> (Long) dy.getPkValue()).distinct().collect(Collectors.toList());
	}
}
