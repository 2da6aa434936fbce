/*
 * Holds the fixed Chinese texts for toasts and dialogs about the printer connection and the push
 * setting. All of them are compile-time constants.
 */
package com.beldavio.service;

/**
 * Texts shown to the user about the printer.
 */
public class Global {
	public static final String toast_connecting = "正在连接";
	public static final String toast_success = "蓝牙打印机连接成功";
	public static final String toast_fail = "蓝牙打印机连接失败，请检查打印机是否开启";
	public static final String toast_notconnect = "蓝牙打印机未连接，是否现在连接打印机？";
	public static final String sendPNClose = "已关闭推送";
	public static final String sendPNAutoStart = "已开启推送";
}
