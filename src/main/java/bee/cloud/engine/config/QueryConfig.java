/*
 * Forwards query definitions from configuration elements to the shared QConfig instance, and has a
 * main method that loads an application configuration file and runs a sample insert loop.
 */
package bee.cloud.engine.config;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.tool.log.Log;

import java.sql.SQLException;
import java.util.Random;

import org.dom4j.Element;

public final class QueryConfig extends Config {

    private static QConfig qconfig = QConfig.getInstance();

    private QueryConfig() {
    }

    /**
     * Passes id, datasource, element and uri unchanged to QConfig.initConfig.
     */
    public static void initQuery(String id, String datasource, Element e, String uri) {
        qconfig.initConfig(id, datasource, e, uri);
    }

    /**
     * Loads the application configuration first. It then builds 100 insert statements from the
     * "login" query, with a fresh random mobile value each time, logs the SQL, its parameters and
     * its data source, and executes each statement through DBE.
     */
    public static void main(String[] args) throws SQLException {
        AppConfig.instance("E:/workspace/bee.cloud.service.sample-2.0/src-web/META-INF/application.xml");

        RequestParam params = new RequestParam();
        params.put("user_id", "1,2,3,4,5");
        params.put("name", "张三");
        params.put("isb", "true");
        params.put("sex", "男");
        params.put("mobile", "13900000000");
        params.put("age", "35");

        Log.info("time:" + System.currentTimeMillis());
        VSql vsql;
        Random rand = new Random();
        for (int i = 0; i < 100; i++) {
            params.put("mobile", "" + (1300000000 + Math.abs(rand.nextInt(2000000000))));
            vsql = QConfig.build("login", "insert", null, params);
            Log.info(vsql.toString());
            Log.info(vsql.getParams());
            Log.info(vsql.getDS());
            if (vsql.getCrud() == Sql.Crud.SELECT) {
                DBE.execute(vsql);
            } else {
                DBE.execute(vsql);
            }
        }

    }

}
