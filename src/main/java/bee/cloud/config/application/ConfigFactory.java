/*
 * Starts a FileMonitor on the directory given by Tool.Path.getMetaPath(), passing null as its
 * second argument and a ConfigListener to receive create, change and delete events. Both init
 * overloads run under the ConfigFactory class lock.
 */
package bee.cloud.config.application;

import bee.tool.Tool;
import bee.tool.file.FileMonitor;

import java.io.File;

public class ConfigFactory {

    public final static void init() {
        synchronized (ConfigFactory.class) {
            File meta = new File(Tool.Path.getMetaPath());
            FileMonitor.monitor(meta, null, new ConfigListener());
        }
    }

    public final static void init(File file) {
        synchronized (ConfigFactory.class) {

        }
    }

    static class ConfigListener implements FileMonitor.Listener {


        public void onCreate(File file) {

        }

        public void onChange(File file) {

        }

        public void onDelete(File file) {

        }
    }

    public static void main(String[] args) {


    }

}
