/*
 * Runs a delete or discard batch inside one transaction. The factory builds it with a context that
 * carries the delete entity, the operation type and the error map. execute works through each
 * entity number of the entity's boIdMap, and result reads back whatever errors the run recorded.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.execute;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.service.generic.execute.IPersonGenericExecuteService;
import kd.hrmp.hrpi.common.generic.context.PersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDeleteEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.generic.result.PersonGenericResult;

/**
 * 删除与废弃的处理器。
 * The rows of a business id are those whose boid or id is in boIdList, so every version of a
 * time-series record goes. DELETEBATCH removes them; DISCARDBATCH sets their datastatus to
 * discarded, and reports an error for an entity without datastatus.
 */
public class PersonGenericDeleteExecuteServiceImpl implements IPersonGenericExecuteService {

    /** 数据状态：已废弃 */
    private static final String DATASTATUS_DISCARD = "-1";

    /**
     * Shared with the caller, which reads the same error map through result.
     */
    private final PersonGenericContext<PersonGenericDeleteEntity> context;

    public PersonGenericDeleteExecuteServiceImpl(PersonGenericContext<PersonGenericDeleteEntity> context) {
        this.context = context;
    }

    @Override
    public void execute() {
        // The factory creates this class only for DELETEBATCH and DISCARDBATCH, so anything that
        // is not a discard is a delete.
        boolean discard = PersonGenericOperateTypeEnums.DISCARDBATCH == context.getOperateTypeEnums();
        // TX.required joins an open transaction or starts one, so either way every entity of the
        // batch commits or rolls back together.
        try (TXHandle txHandle = TX.required()) {
            try {
                for (Map.Entry<String, List<Long>> entry : context.getPersonGenericEntity().getBoIdMap().entrySet()) {
                    String entityNumber = entry.getKey();
                    List<Long> boIds = entry.getValue();
                    // The entity's metadata decides which of boid and datastatus can be used.
                    DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
                    QFilter filter = new QFilter("id", "in", boIds);
                    if (properties.containsKey("boid")) {
                        // For example, with boIds [100], the rows id=100/boid=100 and
                        // id=101/boid=100 both match, as does a row without boid whose id is 100.
                        filter = new QFilter("boid", "in", boIds).or(filter);
                    }
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                    if (!discard) {
                        // Nothing checks that rows were found; ids with no rows are passed over
                        // silently.
                        helper.deleteByFilter(new QFilter[]{filter});
                    } else if (!properties.containsKey("datastatus")) {
                        // One error is recorded per business id, and the loop goes on so later
                        // entities still report their own errors.
                        boIds.forEach(boId -> context.addErrorMsg(entityNumber, boId,
                                ResManager.loadKDString("数据没有数据状态，不能废弃。", "PersonGenericDeleteExecuteServiceImpl_0", "hrmp-hrpi-business", new Object[0])));
                    } else {
                        // The rows are loaded whole and saved back, because only the field value
                        // changes.
                        DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[]{filter});
                        for (DynamicObject dy : dys) {
                            dy.set("datastatus", DATASTATUS_DISCARD);
                        }
                        helper.save(dys);
                    }
                }
                // Any error from any entity rolls back the deletes and discards already done for
                // the others.
                if (context.hasError()) {
                    txHandle.markRollback();
                }
            } catch (RuntimeException e) {
                // An unexpected failure also rolls back, and the rethrow hands it to the caller
                // unchanged.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    @Override
    public Map<String, Object> result() {
        return PersonGenericResult.result(context.getErrorMsgMap());
    }
}
