/*
 * Keeps process-wide mutable state in static fields behind plain getters and setters: the
 * container id and existence flag for a self-test, the MD5 of the submitted package, the last
 * submitted program name and a cached data string. ExecDockerTask reads the container id before a
 * test run and resets the id and the flag when the run ends.
 */
package com.mitedor.self.domain.request;

/**
 * @description: 参数缓存对象
 */
public class DataManager {

    private static String data;

    private static String containerId;

    /**
     * Starts false, and ExecDockerTask sets it back to false after every finished test run.
     */
    private static boolean existCon = false;

    private static String lastName; //最后一次提交程序的名称

    private static String fileMd5;



    public static String getFileMd5() {
        return fileMd5;
    }

    public static void setFileMd5(String fileMd5) {
        DataManager.fileMd5 = fileMd5;
    }

    public static String getLastName() {
        return lastName;
    }

    public static void setLastName(String lastName) {
        DataManager.lastName = lastName;
    }

    public static boolean isExistCon() {
        return existCon;
    }

    public static void setExistCon(boolean existCon) {
        DataManager.existCon = existCon;
    }

    public static String getContainerId() {
        return containerId;
    }

    public static void setContainerId(String containerId) {
        DataManager.containerId = containerId;
    }

    public static void setData(String newData){
        data = newData;
    }

    public static String getData(){
        return data;
    }
}
