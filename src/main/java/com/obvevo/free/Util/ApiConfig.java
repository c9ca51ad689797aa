/*
 * Static values read across the app: the backend URL, left non-final so tests can repoint it, the
 * reply's keys, and the payment-mode labels.
 */
package com.obvevo.free.Util;

public class ApiConfig {

    // The backend; stubs/server/ApiServer.java serves it on this machine
    public static String SERVER_URL = "http://localhost:8080/";

    public static final String STATUS_TAG = "status";
    public static final String ARRAY_NAME = "OBVEVO_APP";

    public static AppSettings appSettings = new AppSettings("Qiwi кошелёк", "Yandex кошелёк",
            "Мобильный баланс", "Payeer кошелёк");
}
