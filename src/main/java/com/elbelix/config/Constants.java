package com.elbelix.config;

/**
 * The app server's addresses. Plain static fields, not compile-time constants, so that a run or a
 * test can point them at another server before an activity reads them.
 */
public class Constants {
    //应用服务器地址,以下地址都由它组成
    public static String BaseUrl = "https://www.elbelix.com";
    //隐私政策页面
    public static String privacyPolicyUrl = BaseUrl + "/privacy.html";
    //最新版本信息
    public static String AppLink = BaseUrl + "/app/version";
    //上报推送token
    public static String PushUrl = BaseUrl + "/app/push";
}
