/*
 * Reads switch values from the development config table, keyed by business key. Two methods run
 * raw SQL on the "hr" route and turn the stored value into a boolean, while the third reads the
 * person-model value through the entity helper as a string.
 */
package kd.hrmp.hrpi.business.tools;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

public class PersonModelConfigUtil {

    public static boolean configOn(){
        String selectSql = "select fbusinessvalue from t_hpfs_devconfig where fbusinesskey = ?";
        // A holder object is needed because the lambda cannot reassign a local variable.
        AtomicBoolean configOn = new AtomicBoolean(false);
        return HRDBUtil.query(new DBRoute("hr"),selectSql,new Object[]{"person_model_switch"},rs ->{
           // With no rows the result stays false; with several rows for the key, the last row read
           // decides.
           while(rs.next()){
               // The match is case-sensitive, so "TRUE" counts as off here, unlike the
               // case-insensitive check below.
               configOn.set("true".equals(rs.getString("fbusinessvalue")));
           }
           return configOn.get();
        });

    }

    public static String getBusinessValue(){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_devconfig");
        DynamicObject dynamicObject = helper.queryOne("businesskey,businessvalue", new QFilter("businesskey","=","person_model_switch"));
        if(dynamicObject != null){
            return dynamicObject.getString("businessvalue");
        }
        // A missing config record gives an empty string rather than null.
        return "";
    }

    public static boolean useOldBosUserConfigOn(){
        String selectSql = "select fbusinessvalue from t_hpfs_devconfig where fbusinesskey = ?";
        AtomicBoolean configOn = new AtomicBoolean(false);
        return HRDBUtil.query(new DBRoute("hr"),selectSql,new Object[]{"hpfs_use_old_bos_user"},rs ->{
            while(rs.next()){
                configOn.set("true".equalsIgnoreCase(rs.getString("fbusinessvalue")));
            }
            return configOn.get();
        });
    }
}
