/*
 * Checks pure helpers with fixed inputs and expected outputs, and no screen is opened. Because the
 * class extends AppHarness, the backend is still started and endProcess still runs for each test.
 */
package com.sydenix.ubreath.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydenix.ubreath.doctor.core.SupportJSONObject;
import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.FirstLetterUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules the jobs rest on: state codes, passwords, dates and PEF, first letters, lenient JSON. */
public class RulesTest extends AppHarness {

    @Test
    public void stateCodesReadAsMessages() {
        // A null state reads as a network failure, and a non-numeric state is echoed after the
        // prefix; an unknown numeric code gets only the plain message.
        assertEquals("网络不给力", StateCodeUtils.codeMean(null));
        assertEquals("未知错误: abc", StateCodeUtils.codeMean("abc"));
        assertEquals("未知错误", StateCodeUtils.codeMean("12345"));
        assertEquals("密码错误", StateCodeUtils.codeMean("10007"));
        assertEquals("未认证", StateCodeUtils.codeMean("30000"));
    }

    @Test
    public void passwordsAreCheckedAndHashed() {
        // Length limits are 6 and 20: "abc12" (5) fails, the 20-character password passes and 21
        // characters fail; a space or Chinese characters also fail.
        assertTrue(CommonUtils.checkPassword("abc123"));
        assertTrue(CommonUtils.checkPassword("ABCdef0123456789wxyz"));
        assertFalse(CommonUtils.checkPassword("abc12"));
        assertFalse(CommonUtils.checkPassword("ABCdef0123456789wxyz1"));
        assertFalse(CommonUtils.checkPassword("abc 123"));
        assertFalse(CommonUtils.checkPassword("密码abc123"));
        assertFalse(CommonUtils.checkPassword(null));
        // MD5 of the UTF-8 text, 32 lower-case hex digits.
        assertEquals("e9a5b934db6905019371cfe0d9a9ede8", CommonUtils.generatePassword("abc123"));
    }

    /**
     * With plusDays = 1 the birthday is tomorrow, so yearsAgo(10, 1) gives age 9; with -1 it was
     * yesterday, giving 10.
     */
    private static long yearsAgo(int years, int plusDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        calendar.add(Calendar.DAY_OF_MONTH, plusDays);
        return calendar.getTimeInMillis();
    }

    private static PatientDetailsInfo patient(int sex, int height, long birthMillis) {
        PatientDetailsInfo patient = new PatientDetailsInfo("1");
        patient.setSex(sex);
        patient.setHeight(height);
        // setBirth takes seconds, so the milliseconds are divided by 1000.
        patient.setBirth(birthMillis / 1000L);
        return patient;
    }

    @Test
    public void agesDaysAndPredictedPef() {
        assertEquals(9, CommonUtils.getAge(yearsAgo(10, 1)));
        assertEquals(10, CommonUtils.getAge(yearsAgo(10, -1)));

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 10);
        long earlyToday = today.getTimeInMillis();
        // The values are only 20 minutes apart, yet daysBetween gives 1: it counts calendar days,
        // positive when the first argument is the later one.
        long lateYesterday = earlyToday - 20 * 60 * 1000L;
        assertEquals(1, CommonUtils.daysBetween(earlyToday, lateYesterday));
        assertEquals(0, CommonUtils.daysBetween(earlyToday + 60 * 60 * 1000L, earlyToday));
        assertEquals(-1, CommonUtils.daysBetween(lateYesterday, earlyToday));

        // Each case fixes sex, height and an age just past a 10th or 30th birthday; a height of 0
        // gives 0.
        assertEquals(300, CommonUtils.calculatePEF(patient(1, 140, yearsAgo(10, -1))));
        assertEquals(633, CommonUtils.calculatePEF(patient(0, 175, yearsAgo(30, -1))));
        assertEquals(489, CommonUtils.calculatePEF(patient(1, 165, yearsAgo(30, -1))));
        assertEquals(0, CommonUtils.calculatePEF(patient(0, 0, yearsAgo(30, -1))));
    }

    @Test
    public void namesSortByPinyinInitial() {
        // The indices count letters from A = 0 (L = 11, S = 18, W = 22, Z = 25) by the pinyin
        // initial; digits, the empty string and null all fall in bucket 26, after Z.
        List<String> names = Arrays.asList("阿姨", "bob", "Cindy", "李华", "孙丽", "王明", "张强", "123", "", null);
        int[] expected = {0, 1, 2, 11, 18, 22, 25, 26, 26, 26};
        for (int i = 0; i < names.size(); i++) {
            assertEquals(String.valueOf(names.get(i)), expected[i], FirstLetterUtils.getFirstLetterIndex(names.get(i)));
        }
    }

    @Test
    public void serverJsonIsReadLeniently() throws Exception {
        // The text "null" reads as null, numeric strings parse as ints, non-numeric or missing
        // ints give 0, "1" and "false" read as booleans, and a null or missing array gives an
        // empty one.
        SupportJSONObject json = new SupportJSONObject(
                "{\"a\":null,\"b\":\"null\",\"n\":\"12\",\"m\":5,\"x\":\"abc\",\"t\":\"1\",\"f\":\"false\",\"arr\":null}");
        assertNull(json.getString("missing"));
        assertNull(json.getString("a"));
        assertNull(json.getString("b"));
        assertEquals(12, json.getInt("n"));
        assertEquals(5, json.getInt("m"));
        assertEquals(0, json.getInt("x"));
        assertEquals(0, json.getInt("missing"));
        assertTrue(json.getBoolean("t"));
        assertFalse(json.getBoolean("f"));
        assertFalse(json.getBoolean("missing"));
        assertEquals(0, json.getJSONArray("arr").length());
        assertEquals(0, json.getJSONArray("missing").length());
    }
}
