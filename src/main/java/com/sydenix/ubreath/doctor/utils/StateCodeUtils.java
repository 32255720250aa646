/*
 * Turns server state-code strings into Chinese messages for the user and reacts to them. Code
 * 10001 means not logged in. If the client still reports a login, an automatic re-login is tried;
 * otherwise the login screen opens as a fresh task. Every other code is shown as a toast using the
 * code's message from the integer table.
 */
package com.sydenix.ubreath.doctor.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.UbreathApplication;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.login.LoginActivity;

public class StateCodeUtils {
	public static String codeMean(String code) {
		String mean = "网络不给力";
		// A null code gives the network-problem message. Non-numeric text gives the unknown-error
		// message followed by the raw code.
		if(code != null) {
			try {
				mean = codeMean(Integer.valueOf(code));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				mean = "未知错误: " + code;
			}
		}
		return mean;
	}
	
	public static void alert(String code, Context context) {
		if(context == null) {
			return;
		}
		
		if("10001".equals(code)) {
			
			// The re-login result matters only for 10007, the wrong-password code. Any other error
			// code or a success leaves the user where they are, with no message.
			if(ClientManager.getInstance().isLogin()) {
				ClientManager.getInstance().tryAutoLogin(new CommonCallback() {

					@Override
					public void onError(String code) {
						if("10007".equals(code)) {
							// The application context is used here. Starting an activity from a
							// non-activity context requires FLAG_ACTIVITY_NEW_TASK.
							Context context = UbreathApplication.getInstance().getApplicationContext();
							Toast.makeText(context, "密码被修改,请重新登录", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(context, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// CLEAR_TASK together with NEW_TASK empties the existing task, so the
							// login screen becomes its only activity and Back does not return to
							// the previous screens.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							context.startActivity(intent);
						}
					}

					@Override
					public void onSuccess() {
					}
				});
			} else {
				Intent intent = new Intent(context, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
			
		} else {
			// For a null code the toast shows the network-problem message.
			Toast.makeText(context, StateCodeUtils.codeMean(code), Toast.LENGTH_SHORT).show();
		}
	}

	private static String codeMean(int code) {
		String mean = "";
		// Known codes are 10000 to 10018, 20000 to 20010, 30000 and 9999. Any other number,
		// including a negative one, maps to the unknown-error text.
		switch (code) {
		case 10000:
			mean = "系统错误";
			break;
		case 10001:
			mean = "未登录";
			break;
		case 10002:
			mean = "已存在手机号";
			break;
		case 10003:
			mean = "验证码申请速度太快";
			break;
		case 10004:
			mean = "验证码验证失败";
			break;
		case 10005:
			mean = "验证次数过多";
			break;
		case 10006:
			mean = "不存在手机号";
			break;
		case 10007:
			mean = "密码错误";
			break;
		case 10008:
			mean = "无权限";
			break;
		case 10009:
			mean = "无参数";
			break;
		case 10010:
			mean = "图片上传失败";
			break;
		case 10011:
			mean = "不是你的系统通知";
			break;
		case 10012:
			mean = "参数错误";
			break;
		case 10013:
			mean = "其他错误";
			break;
		case 10014:
			mean = "手机号不合法";
			break;
		case 10015:
			mean = "不存在文章";
			break;
		case 10016:
			mean = "文章已收藏了";
			break;
		case 10017:
			mean = "密码不符合格式";
			break;
		case 10018:
			mean = "不存在用户";
			break;
		case 20000:
			mean = "未填写健康档案";
			break;
		case 20001:
			mean = "已经加为好友";
			break;
		case 20002:
			mean = "不能将未加为好友的患者加入群组";
			break;
		case 20003:
			mean = "群组已经存在成员";
			break;
		case 20004:
			mean = "群组不存在该成员";
			break;
		case 20005:
			mean = "健康档案已经存在";
			break;
		case 20006:
			mean = "不是你的健康档案";
			break;
		case 20007:
			mean = "不是你的提醒";
			break;
		case 20008:
			mean = "创建群公告失败";
			break;
		case 20009:
			mean = "删除群公告失败";
			break;
		case 20010:
			mean = "修改群类型失败";
			break;
		case 30000:
			mean = "未认证";
			break;
		case 9999:
			mean = "关联到金钱的严重错误,需要马上联系客服查询原因";
			break;
		default:
			mean = "未知错误";
			break;
		}
		return mean;
	}
}
