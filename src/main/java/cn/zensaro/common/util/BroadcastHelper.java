/*
 * Delivers a data bundle to the app's broadcast receivers, checks whether the network is usable,
 * and confirms that required components are declared for the package. broadcastMessage sends one
 * permission-protected broadcast to a given receiver class. If that send throws SecurityException,
 * it falls back to sendToEachReceiver, which gets receiver names from findReceivers and sends each
 * one a cloned, explicit intent. isNetworkAvailable classifies the active connection by type and
 * subtype. checkComponents tests each class with isComponentDeclared against the package info. Log
 * text comes from the str table, filled once at class load.
 */
package cn.zensaro.common.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.zensaro.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public final class BroadcastHelper {

    /**
     * Asks PackageManager for receivers matching the intent and returns their class names,
     * skipping entries with no activityInfo or an empty name. Any exception is swallowed and the
     * names gathered so far are returned, so the caller may get an empty list instead of an error.
     */
    private static List<String> findReceivers(Context context, Intent intent) {
        List<String> receiversList = new ArrayList<String>();
        try {
            List<ResolveInfo> receivers =
                    context.getPackageManager().queryBroadcastReceivers(intent, 0);
            PackageManager manager = context.getPackageManager();
            for (ResolveInfo receiver : receivers) {
                if (receiver.activityInfo == null) {
                    continue;
                }
                String receiverName = receiver.activityInfo.name;
                if (!TextUtils.isEmpty(receiverName)) {
                    boolean permission = true;
                    if (!TextUtils.isEmpty(null)) {
                        if (manager.checkPermission(null,
                                receiver.activityInfo.packageName) != PackageManager.PERMISSION_GRANTED) {
                            permission = false;
                        }
                    }
                    if (permission) {
                        receiversList.add(receiverName);
                    }
                }
            }
        } catch (Exception e) {}
        return receiversList;
    }

    /**
     * Sends one copy of the intent to each resolved receiver. A failure on one receiver is logged
     * and the loop moves on to the next.
     */
    private static void sendToEachReceiver(Context context, Intent intent, String action) {
        // Reads back the string that broadcastMessage stored under this key; it is used only in
        // log messages.
        String classNames = intent.getStringExtra(action);
        List<String> receivers = findReceivers(context, intent);
        if (!receivers.isEmpty()) {
            for (String receiverName : receivers) {
                try {
                    // Cloning leaves the caller's intent unchanged between iterations. Clearing
                    // the action and setting a component makes each copy an explicit broadcast to
                    // exactly one receiver in this context's package.
                    Intent intentToReceiver = (Intent) intent.clone();
                    intentToReceiver.setAction(null);
                    ComponentName cn = new ComponentName(context.getPackageName(), receiverName);
                    intentToReceiver.setComponent(cn);
                    Logger.info(str[2], str[3] + receiverName +
                            str[5] + intent);
                    if (TextUtils.isEmpty(null)) {
                        context.sendBroadcast(intentToReceiver);
                    } else {
                        context.sendBroadcast(intentToReceiver, null);
                    }
                } catch (Exception e) {
                    Logger.error(str[2], str[4] + e.getMessage()
                            + str[0] + classNames);
                }
            }
        } else {
            // No receivers matched, or the query failed, so nothing is sent and only an error is
            // logged.
            Logger.error(str[2], str[1] + classNames);
        }
    }

    /**
     * Writes deliverString into the caller's bundle under the key packageName, and the app key
     * under a fixed key, before sending. A null bundle is logged and nothing is sent.
     */
    public static void broadcastMessage(final Context context, Class receiver,
                                        String packageName, String deliverString, Bundle data) {
        if (data == null) {
            Logger.critical(str[2], str[19]);
            return;
        }
        Logger.info(str[2], str[21] + android.os.Process.myPid()
                + str[24] + android.os.Process.myUid() + str[20] + android.os.Process.myTid()
                + str[16] + Thread.currentThread().toString()
                + str[22] + data);
        // This constructor sets the component, so the first send is explicit to the receiver class
        // within this context's package.
        Intent intent = new Intent(context, receiver);

        data.putString(packageName, deliverString);
        data.putString(str[23], JCoreInterface.getAppKey());
        intent.putExtras(data);

        String pkg = context.getPackageName();
        intent.addCategory(pkg);
        try {
            // Only receivers that hold the permission can get this broadcast; the permission name
            // is built by inserting the app's package name into a format string.
            context.sendBroadcast(intent, String.format(str[17], pkg));
        } catch (SecurityException e) {
            // Only SecurityException triggers the per-receiver fallback; any other exception
            // propagates to the caller.
            Logger.critical(str[2], str[18]);
            sendToEachReceiver(context, intent, packageName);
        }
    }

    /**
     * Returns true only for a connected Wi-Fi network, or a mobile one whose subtype counts as
     * fast enough. Other types, such as Ethernet, yield false. For example, mobile with subtype
     * EDGE gives false, and mobile with LTE gives true.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean netStatus = false;
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(str[12]);
        // getActiveNetworkInfo returns null when there is no default network; that case goes to
        // the final else and returns false.
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // 如果网络已连接
        if (networkInfo != null && networkInfo.isConnected()) {
            int netType = networkInfo.getType();
            int netSubtype = networkInfo.getSubtype();
            String netSubtypeName = networkInfo.getSubtypeName();
            Logger.debug(str[2], str[9] + netType
                    + str[7] + netSubtype + str[8] + netSubtypeName);
            if (netType == ConnectivityManager.TYPE_WIFI) {
                netStatus = true;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                // The 2G subtypes map to false. HSDPA, HSPA, HSUPA, HSPAP, UMTS, the EVDO
                // variants, EHRPD and LTE map to true.
                switch (netSubtype) {
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        netStatus = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        netStatus = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        netStatus = true;
                        break;
                    // 2G
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        netStatus = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        netStatus = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        netStatus = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        netStatus = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netStatus = false;
                        break;
                    // 3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        netStatus = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        netStatus = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        netStatus = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        netStatus = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netStatus = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        netStatus = true;
                        break;
                    // 4G
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netStatus = true;
                        break;
                    // Subtypes not listed above are decided by comparing the subtype name,
                    // ignoring case, with three names; any other name gives false.
                    default:
                        // 未知子类型，按子类型名称判断
                        Logger.debug(str[2], str[11]);
                        if (netSubtypeName.equalsIgnoreCase(str[6])
                                || netSubtypeName.equalsIgnoreCase(str[13])
                                || netSubtypeName.equalsIgnoreCase(str[10])) {
                            netStatus = true;
                        } else {
                            netStatus = false;
                        }
                }
            }
        } else {
            netStatus = false;
        }
        return netStatus;
    }

    /**
     * Uses GET_RECEIVERS for BroadcastReceiver subclasses and GET_PROVIDERS for ContentProvider
     * subclasses, then looks for a declared component whose name equals the class's fully
     * qualified name. Any other class leaves flag at 0 and returns false without a lookup.
     */
    private static boolean isComponentDeclared(Context context, Class<?> componentClazz) {
        try {
            int flag = 0;
            if (BroadcastReceiver.class.isAssignableFrom(componentClazz)) {
                flag = PackageManager.GET_RECEIVERS;
            } else if (ContentProvider.class.isAssignableFrom(componentClazz)) {
                flag = PackageManager.GET_PROVIDERS;
            }

            if (flag != 0) {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), flag);
                // The flag chosen above decides which array to search; a null array means no
                // components of that kind are declared.
                ComponentInfo[] components = (flag == PackageManager.GET_RECEIVERS) ?
                        pi.receivers : pi.providers;
                if (components == null) {
                    return false;
                }
                for (ComponentInfo component : components) {
                    if (component.name.equals(componentClazz.getName())) {
                        return true;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure, such as the package lookup throwing, is logged and treated as not
            // declared.
            Logger.warn(str[2], str[25] + throwable);
        }

        return false;
    }

    /**
     * Checks the classes in list order and returns false at the first undeclared one, logging its
     * canonical name. A null context returns false, and an empty list returns true.
     */
    public static boolean checkComponents(final Context context, List<Class> componentClazz) {
        Logger.info(str[2], str[15]);
        if (context == null) {
            return false;
        }

        for (Class clazz : componentClazz) {
            if (!isComponentDeclared(context, clazz)) {
                Logger.critical(str[2], str[14] + clazz.getCanonicalName());
                return false;
            }
        }

        return true;
    }

    private static final char[] KEY = {20, 9, 71, 59, 27};

    static private final String str[];

    static {
        // Filled once at class load. Every use reads a fixed index, so reordering entries changes
        // which text each log call prints.
        final String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""};
        str = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            str[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes an obfuscated string literal with a five-char rolling key
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Character i is XORed with KEY[i % KEY.length], so character 6 uses KEY[1]. Because
            // XOR is its own inverse, encoding is the same operation.
            chars[i] ^= KEY[i % KEY.length];
        }
        return new String(chars).intern();
    }
}
