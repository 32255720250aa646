package com.sydenix.ubreath.doctor.utils;

import android.os.Environment;

import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

public class CommonUtils {
	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	private CommonUtils() {

	}

	/**
	 * 密码加密：明文UTF-8字节的MD5，32位小写十六进制。
	 * Login, register, password reset and password change all send this form, so they must keep
	 * using this one transform.
	 */
	public static String generatePassword(String plain) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(plain.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				builder.append(Character.forDigit((b >> 4) & 0x0f, 16));
				builder.append(Character.forDigit(b & 0x0f, 16));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 密码必须是6-20位的字母或者数字
	 */
	public static boolean checkPassword(String password) {
		return password != null && password.matches("[A-Za-z0-9]{6,20}");
	}

	/**
	 * 周岁：whole years from the birth time (milliseconds) up to now. The year counts only once
	 * the birthday has been reached this year.
	 */
	public static int getAge(long birthMillis) {
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTimeInMillis(birthMillis);

		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * The number of calendar days (local time) from the earlier time to the later one, both in
	 * milliseconds. Today and yesterday are 1 apart whatever their hours; the same day gives 0,
	 * and a later time before the earlier one gives a negative value.
	 */
	public static int daysBetween(long laterMillis, long earlierMillis) {
		return (int) (localDay(laterMillis) - localDay(earlierMillis));
	}

	private static long localDay(long millis) {
		TimeZone zone = TimeZone.getDefault();
		return Math.floorDiv(millis + zone.getOffset(millis), MILLIS_PER_DAY);
	}

	/**
	 * 预计PEF值(L/min)，由身高、性别(0:男)和年龄算出。
	 * Under 18 years the children's height formula (height cm - 100) * 5 + 100 is used, the same
	 * for boys and girls. From 18 the adult formulas of Nunn and Gregg (1989, EU scale):
	 * men ln(PEF) = 0.544 ln(age) - 0.0151 age - 74.7 / height + 5.48,
	 * women ln(PEF) = 0.376 ln(age) - 0.0120 age - 58.8 / height + 5.63.
	 * Returns 0 when the height or the birth date is unknown (0).
	 */
	public static int calculatePEF(PatientDetailsInfo patient) {
		int height = patient.getHeight();
		long birth = patient.getBirth();
		if (height <= 0 || birth <= 0) {
			return 0;
		}

		int age = getAge(birth * 1000L);
		double pef;
		if (age < 18) {
			pef = (height - 100) * 5 + 100;
		} else if (patient.getSex() == 0) {
			pef = Math.exp(0.544 * Math.log(age) - 0.0151 * age - 74.7 / height + 5.48);
		} else {
			pef = Math.exp(0.376 * Math.log(age) - 0.0120 * age - 58.8 / height + 5.63);
		}
		return (int) Math.max(0, Math.round(pef));
	}

	/**
	 * 是否有可用的SD卡(外部存储已挂载且可写)
	 */
	public static boolean isSdcardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
