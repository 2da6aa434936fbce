/*
 * Turns tag-marked text into one printer byte stream and hands it to WorkService.workThread as
 * command 100100, together with the bytes, offset 0 and the used length. parseText walks from each
 * '<' to the next '>', looks the tag up in the table initMap fills, and appends that tag's command
 * bytes. It then appends the GBK bytes of the trimmed text before the next '<'. Table rows carry
 * state across tags: the first column's text wraps over lines, and later cells get positions from
 * a running width total. Exceptions reach the constructor's handler as what 100330.
 */
package com.beldavio.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class BlueToothPrint {
	/**
	 * Maps tag text to a case number for the switch in parseText.
	 */
	private Map<String, Integer> map = new HashMap<String, Integer>();
	private Handler handler = null;

	public BlueToothPrint(Handler handler) {
		this.handler = handler;
		initMap();
	}

	/**
	 * Text without any '<' returns at once and sends nothing to the printer or the handler.
	 */
	public void parseText(String printStr) {
		int tdwidth = 0;// 定义单元格宽度
		int total = 0;// 定义对齐所用总宽度值
		// Set by tr and cleared after the first cell's text, so it marks that the next text is the
		// row's first column.
		boolean isFirstTd = false;
		// Set by a td tag that is not the first in its row, so the next text gets an absolute
		// position.
		boolean tdFirst = false;
		String temp = null;// 第一列尚未打印的剩余文字
		// maxTdLength is the number of characters per first-column line, and showTimes counts the
		// lines of it still to print at /tr.
		int maxTdLength = 0;
		int showTimes = 0;

		// Sized as the text's bytes plus 128 for command bytes; writing past the end throws and is
		// reported by the outer catch.
		int printLength = printStr.getBytes().length + 128;
		byte[] printbytes = new byte[printLength];
		int next = 0;

		int lcstart = printStr.indexOf('<');
		if (lcstart == -1) {// 没找到
			return;
		} else {
			printbytes[next++] = 0x1b;// 初始化打印机
			printbytes[next++] = 0x40;
			printbytes[next++] = 0x1c;// 设置成汉字模式
			printbytes[next++] = 0x26;
			printbytes[next++] = 0x1b;// 设置成汉字模式
			printbytes[next++] = 0x39;
			printbytes[next++] = 0x00;
			printbytes[next++] = 0x1b;// 设置行距
			printbytes[next++] = 0x33;
			printbytes[next++] = 0x24;
		}

		try {
			while (lcstart != -1) {
				int rcstart = printStr.indexOf('>', lcstart + 1);
				if (rcstart != -1) {
					String labelTemp = printStr.substring(lcstart + 1, rcstart)
							.trim();
					int labelAsc = 0;
					// A tag starting with "td" carries its width after those letters: "td30" gives
					// 30, and "td" alone fails to parse and gives 50. Such tags get 100, so the
					// switch adds nothing.
					if (labelTemp.length() > 1
							&& labelTemp.substring(0, 2).equals("td")) {// 是td单元格
						// 100表示无对应指令
						labelAsc = 100;
						try {
							tdwidth = Integer.parseInt(labelTemp.substring(2));
						} catch (Exception e) {
							tdwidth = 50;// 默认50
						}

						// In a row's first cell, total becomes that cell's width, so the second
						// cell is placed after it; later cells ask for positioning instead.
						if (!isFirstTd) {
							tdFirst = true;
						} else {
							// 对齐数取当前单元格宽度
							total = tdwidth;
						}
					} else {
						// 如果标签不为空
						if (labelTemp.length() > 0) {
							// 查找标签对应的指令编号
							try {
								// Unknown tags map to 100 and emit nothing.
								labelAsc = Integer.parseInt(map.get(labelTemp)
										.toString().trim());
							} catch (Exception e) {
								labelAsc = 100;
							}
						}
					}

					switch (labelAsc) {
					case 1:// dh
						printbytes[next++] = 0x1d;// 倍高
						printbytes[next++] = 0x21;
						printbytes[next++] = 0x01;
						break;
					case 2:// dw
						printbytes[next++] = 0x1d;// 倍宽
						printbytes[next++] = 0x21;
						printbytes[next++] = 0x10;
						break;
					case 3:// dwh
						printbytes[next++] = 0x1d;// 倍宽倍高
						printbytes[next++] = 0x21;
						printbytes[next++] = 0x11;
						break;
					case 11:// /dh
					case 12:// /dw
					case 13:// /dwh
						printbytes[next++] = 0x1d;// 字体大小复位
						printbytes[next++] = 0x21;
						printbytes[next++] = 0x00;
						break;
					case 4: {// dividing
						byte[] dividingSign = "--------------------------------"
								.getBytes("GBK");
						for (int i = 0; i < dividingSign.length; i++) {
							printbytes[next++] = dividingSign[i];
						}
						break;
					}
					case 5:// left
					case 14:// /left
					case 15:// /right
					case 16:// /middle: back to left alignment
						printbytes[next++] = 0x1b;
						printbytes[next++] = 0x61;
						printbytes[next++] = 0x00;
						break;
					case 6:// right
						printbytes[next++] = 0x1b;
						printbytes[next++] = 0x61;
						printbytes[next++] = 0x02;
						break;
					case 7:// center
						printbytes[next++] = 0x1b;
						printbytes[next++] = 0x61;
						printbytes[next++] = 0x01;
						break;
					case 8:// bold
						printbytes[next++] = 0x1b;
						printbytes[next++] = 0x45;
						printbytes[next++] = 0x01;
						break;
					case 9:// br
						printbytes[next++] = '\r';
						printbytes[next++] = '\n';
						break;

					case 17:// /bold
						printbytes[next++] = 0x1b;
						printbytes[next++] = 0x45;
						printbytes[next++] = 0x00;
						break;
					case 10: {// joint
						printbytes[next++] = 0x1b;
						printbytes[next++] = 0x61;
						printbytes[next++] = 0x01;

						byte[] jointSign = "**********".getBytes("GBK");
						for (int i = 0; i < jointSign.length; i++) {
							printbytes[next++] = jointSign[i];
						}

						break;
					}
					case 22: {// /joint
						byte[] jointSign = "**********".getBytes("GBK");
						for (int i = 0; i < jointSign.length; i++) {
							printbytes[next++] = jointSign[i];
						}

						printbytes[next++] = '\r';// 换行，并左对齐
						printbytes[next++] = '\n';

						printbytes[next++] = 0x1b;
						printbytes[next++] = 0x61;
						printbytes[next++] = 0x00;

						break;
					}
					case 18: {// tr
						printbytes[next++] = 0x1b;
						printbytes[next++] = 0x61;
						printbytes[next++] = 0x00;
						isFirstTd = true;
						break;
					}
					case 19: {// /tr 打印第一列剩余的行
						printbytes[next++] = '\r';// td输出完之后，强制换行
						printbytes[next++] = '\n';
						// With temp "qrst" and showTimes 1, this prints "qrst" on its own line;
						// with more lines left, each line takes maxTdLength characters and the
						// last takes the rest.
						while (showTimes > 0) {
							byte[] bytetdValue = temp.getBytes("GBK");// 第二行以后只用打印第一列
							if (showTimes > 1) {// 后面还有第二行
								bytetdValue = temp.substring(0, maxTdLength)
										.getBytes("GBK");
								temp = temp.substring(maxTdLength);
							}

							for (int i = 0; i < bytetdValue.length; i++) {
								printbytes[next++] = bytetdValue[i];
							}

							printbytes[next++] = '\r';// td输出完之后，强制换行
							printbytes[next++] = '\n';

							showTimes--;
						}
						// Clears the row state before the next tr.
						maxTdLength = 0;
						showTimes = 0;
						temp = null;
						total = 0;
						break;
					}
					case 20: {// td
						break;
					}
					case 21:// td end
						break;
					default:
						break;
					}
					// 找到结束标签位置
					rcstart = printStr.indexOf('>', lcstart + 1);
					// lcstart now points at the next tag, so the text in between belongs to this
					// tag; with no tag left, the stream ends with three line breaks.
					lcstart = printStr.indexOf('<', rcstart + 1);

					if (lcstart != -1) {
						try {
							// 寻找></之间的文字
							String tdValue = printStr.substring(rcstart + 1, lcstart)
									.trim();
							if (tdValue.length() != 0) {
								// 输出获取值
								byte[] bytetdValue = tdValue.getBytes("GBK");
								if (tdFirst) {
									// 绝对打印位置
									printbytes[next++] = 0x1b;
									printbytes[next++] = 0x24;

									// 单元格内居中
									int td_point = 0;
									// Example: width 25 and total 50 give (96/12 - 4)*12/2 + 8*24
									// = 216 for "12.5"; the other branch gives (96/24 - 3)*24/2 +
									// 192 = 204 for "abc".
									if (isNumber(tdValue)) {// 如果值为数字，则剩余宽度减去数字长度后，按数字所占空间对齐
										td_point += ((int) (tdwidth * 3.84) / 12 - tdValue
												.length())
												* 12
												/ 2
												+ (int) (total * 3.84 / 24.0) * 24;// 数字*12
									} else {// 非数字，按24点宽对齐
										td_point += ((int) (tdwidth * 3.84) / 24 - tdValue
												.length())
												* 24
												/ 2
												+ (int) (total * 3.84 / 24.0) * 24;
									}
									// 标签总值相加
									total += tdwidth;

									// The position goes low byte first: 216 gives 216 then 0, and
									// 300 gives 44 then 1.
									printbytes[next++] = (byte) (td_point % 256 & 0xFF);
									printbytes[next++] = (byte) (td_point / 256 & 0xFF);

									tdFirst = false;
								}

								if (isFirstTd) {
									// Example: width 50 gives (int)(192/24) = 8 characters per
									// line, and 20 characters give showTimes 3; a width below 7
									// gives 0, so the division throws and the inner catch reports
									// it.
									int strLength = tdValue.length();
									// 计算该列能打印出的字符个数，因为中文，所以要除以24
									maxTdLength = (int) (tdwidth * 3.84 / 24.0);
									showTimes = (strLength + maxTdLength - 1)
											/ maxTdLength;
									// 如果要打印多行
									if (showTimes > 1) {
										bytetdValue = tdValue.substring(0,
												maxTdLength).getBytes("GBK");
										// About half of the extra lines print before the row and
										// the rest print at /tr. For 20 characters temptime is 1,
										// so "abcdefgh" prints alone, "ijklmnop" joins the other
										// cells, and "qrst" stays in temp with showTimes 1.
										int temptime = (showTimes - 1) / 2;
										showTimes -= (temptime + 1);
										while (temptime > 0) {
											for (int i = 0; i < bytetdValue.length; i++) {
												printbytes[next++] = bytetdValue[i];
											}
											printbytes[next++] = '\r';// td输出完之后，强制换行
											printbytes[next++] = '\n';
											temptime--;
											tdValue = tdValue.substring(maxTdLength);
											bytetdValue = tdValue.substring(0,
													maxTdLength).getBytes("GBK");
										}

										tdValue = tdValue.substring(maxTdLength);
										temp = tdValue;
									} else {
										showTimes = 0;
									}
									isFirstTd = false;// 下次<tr>时再进入该单元格
								}

								for (int i = 0; i < bytetdValue.length; i++) {
									printbytes[next++] = bytetdValue[i];
								}
							}

							// Restarts the loop at the tag just found.
							continue;
						} catch (Exception e) {
							Bundle data1 = new Bundle();
							data1.putString("err", e.toString());
							Message hmsg = Message.obtain();
							hmsg.setData(data1);
							// The handler receives this code with the exception text under "err";
							// nothing is sent to the printer.
							hmsg.what = 100330;
							handler.sendMessage(hmsg);

							return;
						}
					} else {
						printbytes[next++] = '\r';// 结尾输出3个换行
						printbytes[next++] = '\n';
						printbytes[next++] = '\r';
						printbytes[next++] = '\n';

						printbytes[next++] = '\r';
						printbytes[next++] = '\n';
						break;// 退出循环
					}
				} else {
					// A '<' without a closing '>' also ends the stream.
					printbytes[next++] = '\r';// 结尾输出3个换行
					printbytes[next++] = '\n';
					printbytes[next++] = '\r';
					printbytes[next++] = '\n';

					printbytes[next++] = '\r';
					printbytes[next++] = '\n';
					break;
				}
			}

			// Only the first next bytes of the buffer hold output, hence offset 0 and length next.
			Bundle data = new Bundle();
			data.putByteArray("bytespara1", printbytes);
			data.putInt("intpara1", 0);
			data.putInt("intpara2", next);
			// 发送打印指令
			WorkService.workThread.handleCmd(100100, data);

		} catch (Exception e) {
			Bundle data1 = new Bundle();
			data1.putString("err", e.toString());
			Message hmsg = Message.obtain();
			hmsg.setData(data1);
			hmsg.what = 100330;
			handler.sendMessage(hmsg);

			return;
		}
	}

	private boolean isNumber(String value) {
		int valueLength = value.length();
		if (value == null || valueLength == 0) {
			return false;
		}

		// Digits, '-' and '.' count in any order, so "-" and "1.2.3" both take the numeric branch.
		for (int i = 0; i < valueLength; i++) {
			char valueChar = value.charAt(i);
			if ((valueChar > '9' || valueChar < '0') && valueChar != '-' && valueChar != '.') {
				return false;
			}
		}

		return true;
	}

	/**
	 * 初始化标签与指令编号的对应表
	 */
	private void initMap() {
		map.put("dh", 1);
		map.put("dw", 2);
		map.put("dwh", 3);
		// Self-closing tags are stored with their slash because the whole trimmed text between '<'
		// and '>' is the key.
		map.put("dividing/", 4);
		map.put("left", 5);
		map.put("right", 6);
		// "middle" selects case 7, the centred alignment.
		map.put("middle", 7);
		map.put("bold", 8);
		map.put("br/", 9);
		map.put("joint", 10);

		map.put("/dh", 11);
		map.put("/dw", 12);
		map.put("/dwh", 13);
		map.put("/left", 14);
		map.put("/right", 15);
		map.put("/middle", 16);
		map.put("/bold", 17);

		map.put("tr", 18);
		map.put("/tr", 19);
		map.put("td", 20);
		map.put("/td", 21);

		map.put("/joint", 22);
	}
}
