/*
 * Tests the database access classes directly. It checks how AdDao.findAll picks and orders ads
 * against MyApplication.AD_DELIVERY_COUNT, how PlayRecordDao counts plays per plan and date and
 * resets them, and that one device code is kept per system id. It also checks that a version-3
 * t_ad table is upgraded to version 6 with defaults filled in. Ads are built with ad or saved and
 * written with save, both from the shared test base.
 */
package com.fenranex.carousel.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenranex.carousel.AppTestBase;
import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.utils.Tools;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the carousel, the play counts and the device code rest on.
 */
public class DaoTest extends AppTestBase {

    private static List<Integer> ids(List<ADInfo> ads) {
        List<Integer> ids = new ArrayList<>();
        for (ADInfo ad : ads) {
            ids.add(ad.getPlanId());
        }
        return ids;
    }

    private ADInfo saved(int planId, int hasIncome) throws Exception {
        return save(ad(planId, 0, "red.png", 4000, hasIncome));
    }

    @Test
    public void findAllPutsAdvertisersFirstTopsUpByIncomeAndLeavesOutWhatCannotPlay() throws Exception {
        // With four delivery slots and one playable low-id plan, three slots are left for the
        // income-ranked plans.
        MyApplication.AD_DELIVERY_COUNT = 4;
        saved(1, 0);
        ADInfo disabled = ad(2, 0, "red.png", 4000, 0);
        disabled.setDisableStatus(1);
        save(disabled);
        ADInfo notDownloaded = ad(3, 0, "red.png", 4000, 0);
        notDownloaded.setStatus(ADInfo.FILE_STATUS_NOT_DOWNLOAD);
        save(notDownloaded);
        ADInfo later = ad(4, 0, "red.png", 4000, 0);
        later.setStartTime(System.currentTimeMillis() + 60000);
        save(later);
        ADInfo ended = ad(5, 0, "red.png", 4000, 0);
        ended.setEndTime(System.currentTimeMillis() - 60000);
        save(ended);
        saved(50000001, 2);
        saved(50000002, 0);
        saved(50000003, 1);
        saved(50000004, 3);
        AdDao dao = new AdDao(6);
        // Plans 2 to 5 are left out because they are disabled, not downloaded, not yet started or
        // already ended. The rest are filled by income 0, 1, 2 (plans 50000002, 50000003,
        // 50000001), and income 3 misses out.
        assertEquals(List.of(1, 50000002, 50000003, 50000001), ids(dao.findAll()));
        // The log lists the candidate ids, a dash, then the chosen ids; the not-downloaded plan 3
        // is absent even from the candidates.
        assertEquals("1,2,4,5,50000001,50000002,50000003,50000004-1,50000002,50000003,50000001", dao.findSelectLog());

        for (int planId = 6; planId <= 9; planId++) {
            saved(planId, 0);
        }
        // Five low-id plans exceed the count of 4, yet all five are returned and no income-ranked
        // plan is added.
        assertEquals(List.of(1, 6, 7, 8, 9), ids(dao.findAll()));
    }

    private static ADPlayRecord record(int planId, String date, int times) {
        ADPlayRecord record = new ADPlayRecord();
        record.setPlanId(planId);
        record.setDeliveryDate(date);
        record.setDeliveryTimes(times);
        return record;
    }

    private static List<String> counts(PlayRecordDao dao) {
        List<String> counts = new ArrayList<>();
        for (ADPlayRecord record : dao.findAllCountLog()) {
            counts.add(record.getPlanId() + "=" + record.getDeliveryTimes());
        }
        return counts;
    }

    @Test
    public void playRecordsCountTodayPerPlanAndResetToZero() {
        PlayRecordDao dao = new PlayRecordDao(1);
        dao.save(record(101, Tools.getDate(), 0));
        dao.save(record(102, Tools.getDate(), 3));
        dao.save(record(103, "2000-01-01", 2));
        dao.save(record(104, "2000-01-01", 0));
        // findByPlanID is true only for a row dated today: 102 has one, 103 has only an old row.
        assertTrue(dao.findByPlanID(102));
        assertFalse(dao.findByPlanID(103));
        ADInfo played = new ADInfo();
        played.setPlanId(102);
        dao.countAdd(played);
        // Counting plan 103 adds a new row for today at 1 instead of changing the old row at 2.
        played.setPlanId(103); // no record dated today yet
        dao.countAdd(played);
        // The old row for 104 with count 0 is not listed, while today's zero row for 101 is.
        assertEquals(List.of("101=0", "102=4", "103=2", "103=1"), counts(dao));
        // After the reset, one row remains for each plan, every one at 0.
        dao.countReset(dao.findAllCountLog());
        assertEquals(List.of("101=0", "102=0", "103=0"), counts(dao));
        // Deletes by plan id, given as a string.
        dao.deleteRecord("102");
        assertEquals(List.of("101=0", "103=0"), counts(dao));
    }

    @Test
    public void keepsOneDeviceCodePerSystemIdAndReplacesIt() throws Exception {
        Config config = new Config();
        config.setSystemId(1);
        config.setDeviceCode("11111111");
        ConfigDao dao = new ConfigDao(1);
        dao.save(config);
        assertEquals("11111111", MyApplication.getInstance().findDeviceCode(1).getDeviceCode());
        Config replaced = new Config();
        replaced.setSystemId(1);
        replaced.setDeviceCode("22222222");
        MyApplication.getInstance().saveDevice(replaced);
        // saveDevice is read back only after 300 ms, which allows for it finishing off the calling
        // thread.
        Thread.sleep(300);
        assertEquals("22222222", MyApplication.getInstance().findDeviceCode(1).getDeviceCode());
        // An unknown system id gives null.
        assertEquals(null, MyApplication.getInstance().findDeviceCode(2));
    }

    @Test
    public void upgradesAVersionThreeDatabase() throws Exception {
        forgetStatics(); // closes the version 6 database the app opened
        // The file is deleted so it can be rebuilt with only the old schema.
        app.deleteDatabase("t_ad.db");
        SQLiteDatabase old = app.openOrCreateDatabase("t_ad.db", 0, null);
        // The version-3 table lacks has_income, disable_status and media_level_id.
        old.execSQL("CREATE TABLE t_ad (id INTEGER PRIMARY KEY AUTOINCREMENT, plan_id INTEGER, file_name TEXT, creative_type INTEGER,"
                + " creative_url TEXT, local_url TEXT, status TEXT, play_time INTEGER, start_time INTEGER, end_time INTEGER, delivery_times INTEGER)");
        // An end time of Long.MAX_VALUE keeps the row from ever counting as ended.
        old.execSQL("INSERT INTO t_ad (plan_id, status, start_time, end_time) VALUES (7, '2', 0, ?)", new Object[]{Long.MAX_VALUE});
        old.setVersion(3);
        old.close();

        // Rerunning onCreate reopens t_ad.db, which triggers the upgrade from 3 to 6.
        app.onCreate();
        AdDao dao = new AdDao(6);
        ADInfo kept = dao.findAd(7);
        assertEquals(0, kept.getDisableStatus());
        // The upgrade fills the new columns: disable_status 0, media_level_id 4, has_income 0.
        assertEquals(4, kept.getMediaLevelId());
        assertEquals(0, kept.getHasIncome());
        SQLiteDatabase upgraded = app.openOrCreateDatabase("t_ad.db", 0, null);
        try (Cursor columns = upgraded.rawQuery("SELECT has_income, disable_status, media_level_id FROM t_ad", null)) {
            // The query only succeeds if the upgrade added all three columns, and moveToFirst
            // shows the old row was kept.
            assertTrue(columns.moveToFirst());
        }
        assertEquals(6, upgraded.getVersion());
        upgraded.close();
        assertEquals(List.of(7), ids(dao.findAll()));
    }
}
