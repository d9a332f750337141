/*
 * Checks the Device and Comfort rules with hand-built byte arrays. It covers how an advertising
 * packet and a Wi-Fi measurement JSON become fields and listener calls, and how four schedulers
 * pack to one block and parse back. It also checks which temperature limits Comfort derives and
 * how a log block becomes oldest-first records. Multi-byte values are written with putLe32, so
 * each expected number can be traced back to the bytes.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvitra.thermostat.elements.Comfort;
import com.selvitra.thermostat.elements.Device;
import com.selvitra.thermostat.elements.DeviceLog;
import com.selvitra.thermostat.elements.Scheduler.Scheduler;
import com.selvitra.thermostat.elements.Scheduler.SchedulerEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The rules the jobs rest on: advertising and measurements, schedulers, comfort, logs. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Little-endian, lowest byte first; e.g. 1700000100 = 0x6553F164 is stored as 0x64, 0xF1,
     * 0x53, 0x65. Only the low 32 bits of v are kept.
     */
    private static void putLe32(byte[] a, int at, long v) {
        for (int i = 0; i < 4; i++) a[at + i] = (byte) (v >> (8 * i));
    }

    @Test
    public void advertisingAndMeasurementsGiveTheStateAndFlags() {
        Device device = new Device();
        List<String> heard = new ArrayList<>();
        // A dynamic proxy records the name of every listener method the device calls, in call
        // order.
        device.setDeviceListener((Device.DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Device.DeviceListener.class }, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                }));
        // t_set 41 half degrees, t_ambient 0x10A tenths (bit 8 in byte 3), t_wall 38 half degrees,
        // 55 %, flags 0x2573: season, eco, mode 2, scheduler 3, output, low battery, language 2
        long now = System.currentTimeMillis(), local = now / 1000 + TimeZone.getDefault().getOffset(now) / 1000;
        // t_ambient is byte 2 plus bit 0 of byte 3 as bit 8: 0x0A + 0x100 = 266 tenths = 26.6.
        // Byte 3 shifted right once gives 38 half degrees = 19.0, and 41 half degrees = 20.5.
        // Flags are little-endian in bytes 6 and 7, and bytes 8 to 11 take the timestamp.
        byte[] adv = { 41, 0, 0x0A, (38 << 1) | 1, 55, 0, 0x73, 0x25, 0, 0, 0, 0 };
        // UTC seconds plus the zone offset, so the device clock counts as right and only low
        // battery is reported below.
        putLe32(adv, 8, local);
        device.parseAdvertising(adv);
        assertEquals("20.5 26.6 19.0 55 1 1 0 2 3 1 1 2 0", device.t_set + " " + device.t_ambient + " " + device.t_wall + " "
                + device.humidity + " " + device.season + " " + device.eco + " " + device.lock + " " + device.mode + " "
                + device.scheduler + " " + device.output + " " + device.low_batt + " " + device.language + " " + device.pairing);
        assertEquals("[onDeviceLowBattery]", heard.toString());

        // a clock 15 minutes off asks for the time; a packet of another size is ignored
        putLe32(adv, 8, local - 900);
        // 0x25 becomes 0x21, clearing bit 2 of byte 7 (flag bit 10). Low battery goes off and
        // onDeviceNotLowBattery is heard, and the 900 s gap brings onDeviceWrongTimestamp.
        adv[7] = 0x21;
        device.parseAdvertising(adv);
        // 11 bytes instead of 12: dropped without touching any field.
        device.parseAdvertising(new byte[11]);
        assertEquals("[onDeviceLowBattery, onDeviceNotLowBattery, onDeviceWrongTimestamp]", heard.toString());
        // Still 41 half degrees, showing the all-zero short packet did not overwrite t_set.
        assertEquals(20.5f, device.t_set, 0);

        // Wi-Fi measurements: temperatures in tenths
        device.parseMeasurements(("{name:'Hall',t_set:215,t_wall:190,t_ambient:224,humidity:40,season:0,eco:1,mode:1,scheduler:2,"
                + "output:0,low_battery:0,language:3,pairing:0,attention:1,timestamp:" + now / 1000 + "}").getBytes());
        // The JSON gives tenths: 215 → 21.5, 190 → 19.0, 224 → 22.4.
        assertEquals("Hall 21.5 19.0 22.4 40 2 3 1", device.name + " " + device.t_set + " " + device.t_wall + " "
                + device.t_ambient + " " + device.humidity + " " + device.scheduler + " " + device.language + " " + device.attention);
        // The measurement triggers no further listener call.
        assertEquals(3, heard.size());
    }

    @Test
    public void schedulersPackToTheDeviceLayoutAndInvalidOnesAreRefused() throws Exception {
        Device device = new Device();
        List<Scheduler> schedulers = new ArrayList<>();
        for (int i = 1; i <= 4; i++) schedulers.add(new Scheduler(i, 1, "S" + i));
        Scheduler first = schedulers.get(0);
        // Exactly 12 characters, filling the whole name field.
        first.setName("Twelve chars");
        first.addEvent(1, new SchedulerEvent(22, 0, 17.0f));
        // 8:40 is stored as slot 8 × 4 + 40 / 15 = 34, which reads back as 8:30: minutes go down
        // to the quarter hour.
        first.addEvent(1, new SchedulerEvent(8, 40, 20.5f));
        first.addEvent(0, new SchedulerEvent(24, 0, 16.0f));
        first.addEvent(0, new SchedulerEvent(23, 45, 16.5f));
        byte[] bytes = device.packSchedulers(schedulers);

        // 4 x (12-byte name + 7 days x 6 x [half degrees, 15-minute slot]), Sunday first, 99 = empty
        assertEquals(384, bytes.length);
        // Sunday of the first scheduler, just after its name: 32 → 16.0 °C at slot 96 (24:00),
        // then 33 → 16.5 at slot 95 (23:45), in the order added, then empty pairs with slot 99.
        assertEquals("[32, 96, 33, 95, 0, 99, 0]", Arrays.toString(Arrays.copyOfRange(bytes, 12, 19)));
        // Monday starts 12 bytes later at 24: 34 → 17.0 at slot 88 (22:00), then 41 → 20.5 at slot
        // 34 (8:30).
        assertEquals("[34, 88, 41, 34, 0, 99]", Arrays.toString(Arrays.copyOfRange(bytes, 24, 30)));
        List<Scheduler> parsed = device.parseSchedulers(bytes);
        assertEquals("Twelve chars S4", parsed.get(0).getName() + " " + parsed.get(3).getName());
        StringBuilder events = new StringBuilder();
        for (int day = 0; day <= 1; day++)
            for (SchedulerEvent e : parsed.get(0).getDay(day).getEvents()) events.append(e.hour + ":" + e.minute + " " + e.temperature + "; ");
        // Parsing returns each day's events in time order, not in the packed order.
        assertEquals("23:45 16.5; 24:0 16.0; 8:30 20.5; 22:0 17.0; ", events.toString());

        // 24:30 (slot 98) and 52 °C are invalid; a wrong size gives no list
        for (int[] bad : new int[][] { { 25, 98 }, { 24, 104 } }) {
            byte[] copy = bytes.clone();
            // Byte 25 is the slot of Monday's first event, set to 98 (24:30). Byte 24 is its
            // temperature, set to 104 half degrees (52 °C). Both make parseSchedulers throw.
            copy[bad[0]] = (byte) bad[1];
            try {
                device.parseSchedulers(copy);
                fail("accepted " + bad[1]);
            } catch (Scheduler.InvalidSchedulersException expected) {
                // refused
            }
        }
        // A block one byte short returns null rather than throwing.
        assertNull(device.parseSchedulers(new byte[383]));
        SchedulerEvent refused = new SchedulerEvent(24, 30, 52f);
        // The constructor refuses the out-of-range values and leaves hour, minute and temperature
        // all at zero.
        assertEquals("0:0 0.0", refused.hour + ":" + refused.minute + " " + refused.temperature);
    }

    @Test
    public void comfortGivesFangerPmvAndTheLimitTemperatures() {
        // ISO 7730 Annex D: 22 and 27 °C, 60 %, 0.1 m/s, 1.2 met, 0.5 clo (season 1) give -0.75 and 0.77;
        // the stored PMV is shifted by the season's lower limit
        Comfort cool = new Comfort(22, 22, 60, 1), warm = new Comfort(27, 27, 60, 1);
        // pmv is private and is read through ReflectionHelpers. Subtracting lowerLimit undoes the
        // season shift so it matches the published values.
        assertEquals(-0.75, (double) ReflectionHelpers.getField(cool, "pmv") - cool.lowerLimit, 0.01);
        assertEquals(0.77, (double) ReflectionHelpers.getField(warm, "pmv") - warm.lowerLimit, 0.01);

        // winter, 20 °C, walls 19 °C, 48 %: limits in half degrees, place on the far scale
        Comfort winter = new Comfort(20, 19, 48, 0);
        assertEquals("24.5 26.0 22.5 26.0 19.5 26.0", winter.lowerTempLimit + " " + winter.upperTempLimit + " "
                + winter.goodLowerTempLimit + " " + winter.goodUpperTempLimit + " " + winter.outsideLowerTempLimit + " "
                + winter.outsideUpperTempLimit);
        // The far-scale position is a percentage, checked to within 0.01.
        assertEquals(36.84, winter.percentageScale, 0.01);

        // the search stops after 11 steps of 0.5 °C; the scale is clamped at 0
        Comfort cold = new Comfort(14, 19, 48, 0);
        // At 14 °C the search ends at its step limit with both limits at 20.0, and the scale is
        // held at 0 instead of going negative.
        assertEquals("20.0 20.0 0.0", cold.lowerTempLimit + " " + cold.upperTempLimit + " " + cold.percentageScale);
    }

    @Test
    public void logsParseFromRecordsEachQuarterHourOlder() {
        Device device = new Device();
        device.id = 3;
        // Eight header bytes hold the newest timestamp at offset 0, followed by 8-byte records
        // newest first. Each record holds ambient low byte, walls << 1 with ambient bit 8, set
        // point in half degrees, a zero byte, two flag bytes, humidity, battery.
        byte[] bytes = new byte[24];
        putLe32(bytes, 0, 1700000100L);
        // newest: 21.3 °C, walls 19, set 20.5, flags eco + mode 2 + output, 40 %, battery 90; older: 26.6 °C, set 21
        System.arraycopy(new byte[] { (byte) 213, 38 << 1, 41, 0, 0x12, 0x01, 40, 90 }, 0, bytes, 8, 8);
        // 0x0A with bit 8 set gives 266 → 26.6, and 42 half degrees → 21.0.
        System.arraycopy(new byte[] { 0x0A, (38 << 1) | 1, 42, 0, 0, 0, 55, 80 }, 0, bytes, 16, 8);
        List<DeviceLog> logs = device.parseLogs(bytes);
        assertEquals(2, logs.size());
        // The records come back reversed, oldest first.
        DeviceLog older = logs.get(0), newest = logs.get(1);
        // One quarter hour earlier: 1700000100 − 900 = 1699999200.
        assertEquals("1699999200 26.6 21.0 55 80", older.timestamp + " " + older.t_ambient + " " + older.t_set + " "
                + older.humidity + " " + older.battery_level);
        // device_id is copied from device.id (3) into every record.
        assertEquals("1700000100 21.3 19.0 20.5 1 2 1 40 90 3", newest.timestamp + " " + newest.t_ambient + " " + newest.t_wall
                + " " + newest.t_set + " " + newest.eco + " " + newest.mode + " " + newest.output + " " + newest.humidity + " "
                + newest.battery_level + " " + newest.device_id);
        // 12 bytes is a header plus a partial record, giving null. A header alone gives an empty
        // list instead.
        assertNull(device.parseLogs(new byte[12]));
        assertTrue(device.parseLogs(new byte[8]).isEmpty());
    }
}
