/*
 * Runs every InstructStandard command against device cam-1. RapidCloud is reset before each test,
 * and the standard is built over pipeTo for that device. Each test calls a setter, then reads back
 * through the matching getter or RapidDevice's counters, which checks both the request sent and
 * the reply parsed. ok expects Ret.success or Resp.success, and invalid expects error 9 with an
 * empty message for values the device refuses.
 */
package com.brirolin.ai.rapid.kit

import com.brirolin.ai.rapid.kit.standin.RapidCloud
import com.brirolin.ai.rapid.kit.standin.RapidDevice
import java.util.Base64
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstructStandardTest {
    private lateinit var device: RapidDevice
    private lateinit var standard: InstructStandard

    @Before
    fun establish() {
        // The reset runs first so no device state from an earlier test can be seen.
        RapidCloud.reset()
        standard = InstructStandard.create(pipeTo("cam-1"))
        device = RapidDevice.of("cam-1")
    }

    /**
     * ok is overloaded: the Ret form checks a plain success, and the Resp form also checks the
     * data it carries.
     */
    private fun ok(ret: Ret) = assertEquals(Ret.success(), ret)
    private fun <T> ok(resp: Resp<T>, expected: T) = assertEquals(Resp.success(expected), resp)
    private fun invalid(ret: Ret) = assertEquals(Ret.error(9, ""), ret)

    /** Epoch seconds of a local time. */
    private fun at(year: Int, month: Int, day: Int, hour: Int) =
        (Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, 0) }.timeInMillis / 1000).toInt()

    @Test
    fun awake() = runBlocking {
        ok(standard.keepAwake())
        assertTrue(device.awake())
        ok(standard.leaveAwake())
        assertEquals(false, device.awake())
    }

    @Test
    fun ptzAndZoom() = runBlocking {
        ok(standard.ptzMoveByStep(Direction.RIGHT))
        ok(standard.ptzMoveByContinuous(Direction.UP))
        // The continuous move up has not been stopped yet. The position reads the same before and
        // after ptzStopMoving.
        ok(standard.currentPtzPosition(), PtzPosition(10.0, 20.0, 1.0)) // still turning up
        ok(standard.ptzStopMoving())
        ok(standard.currentPtzPosition(), PtzPosition(10.0, 20.0, 1.0))
        ok(standard.zoomInContinuous())
        ok(standard.zoomStop())
        // Zooming in and stopping leaves a ratio of 1.5. setZoomRatio 4.0 then shows up as the
        // position's third value.
        ok(standard.zoomRatio(), 1.5)
        ok(standard.setZoomRatio(4.0))
        ok(standard.currentPtzPosition(), PtzPosition(10.0, 20.0, 4.0))
        // ptzReset puts channel 1 back at pan 0, tilt 0 but keeps zoom 4.0. On channel 2, a left
        // step from pan 30 gives 20.
        ok(standard.ptzReset())
        ok(standard.setPtzPosition(PtzPosition(30.0, -20.0, 2.0), channel = 2))
        ok(standard.ptzMoveByStep(Direction.LEFT, channel = 2))
        ok(standard.currentPtzPosition(2), PtzPosition(20.0, -20.0, 2.0))
        ok(standard.currentPtzPosition(), PtzPosition(0.0, 0.0, 4.0))
    }

    @Test
    fun video() = runBlocking {
        ok(standard.quality(), listOf(Quality("HD", 1), Quality("SD", 0)))
        ok(standard.primaryChannel(), 1)
        // With channel 2's picture set to 2 and channel 2 made primary, picture() with no channel
        // reads 2, while channel 1 stays at 0.
        ok(standard.setPicture(2, channel = 2))
        ok(standard.setPrimaryChannel(2))
        ok(standard.primaryChannel(), 2)
        ok(standard.picture(), Picture(2))
        ok(standard.picture(1), Picture(0))
        ok(standard.setLight(1))
        // Light 1 is accepted and read back as Light(1, 3), and 2 is refused. Night vision accepts
        // 2, read back with 7, and refuses 3.
        ok(standard.light(), Light(1, 3))
        invalid(standard.setLight(2))
        ok(standard.setNightVision(2))
        ok(standard.nightVision(), NightVision(2, 7))
        invalid(standard.setNightVision(3))
    }

    @Test
    fun device() = runBlocking {
        assertEquals(JsonPrimitive(1), standard.ability().data!!.features!!["ptz"])
        ok(standard.reboot())
        assertEquals(1, device.reboots())
        // at builds epoch seconds from a cleared Calendar, with the month shifted to 0-based.
        // After one record, free space falls from 32768 to 31744, and storageFormat brings it back
        // to 32768.
        device.addRecord(at(2026, 1, 15, 8), 4096, 0)
        ok(standard.storageState(), StorageState(32768, 31744))
        ok(standard.storageFormat())
        ok(standard.storageState(), StorageState(32768, 32768))
        ok(standard.batteryState(), BatteryState(0, 100, 0))
        ok(standard.setLedState(0))
        ok(standard.ledState(), 0)
        ok(standard.setDeviceSwitch(0))
        ok(standard.deviceSwitch(), 0)
        ok(standard.setPowerHz(1))
        ok(standard.powerHz(), 1)
    }

    @Test
    fun detectionAndAlarm() = runBlocking {
        ok(standard.setEventState(3, 1))
        ok(standard.eventState(3), 1)
        // Event 4 was never set and reads 0.
        ok(standard.eventState(4), 0)
        ok(standard.setAlarmState(1))
        ok(standard.alarmState(), 1)
        ok(standard.playAlarmSound())
        assertEquals(1, device.alarmSoundsPlayed())
        ok(standard.setAiState(5, 2))
        ok(standard.currentAiState(), AiState(5, 2))
        ok(standard.setMotionDetectState(0, 80))
        ok(standard.motionDetectState(), MotionDetectState(0, 80))
        // A sensitivity of 80 is accepted and 150 is refused.
        invalid(standard.setMotionDetectState(1, 150))
        ok(standard.setMotionTrackingState(1))
        ok(standard.motionTrackingState(), MotionTrackingState(1, 3))
        ok(standard.setPirSensitivity(70))
        ok(standard.pirSensitivity(), 70)
    }

    @Test
    fun audio() = runBlocking {
        ok(standard.setVolumeState(VolumeState(80, 0)))
        ok(standard.volumeState(), VolumeState(80, 0))
        ok(standard.setMicrophoneSwitch(0))
        ok(standard.microphoneSwitch(), 0)
        ok(standard.setMicrophoneSensitivity(30))
        ok(standard.microphoneSensitivity(), 30)
        val tone = Base64.getEncoder().encodeToString(ByteArray(1024))
        ok(standard.setAlarmRingtone(RingtonePacket(7, 0, 1, 2, tone)))
        // ringtoneSpec reads back the audio format and the limits for tone packets.
        ok(standard.ringtoneSpec(), RingtoneSpec(8000, 16, 1, 7, 64, listOf(0, 1), listOf(0, 2)))
        // This packet differs from the accepted one in its first and third values, and the device
        // refuses it.
        invalid(standard.setAlarmRingtone(RingtonePacket(8, 0, 3, 2, tone)))
    }

    @Test
    fun recording() = runBlocking {
        ok(standard.setRecordingProfile(RecordingProfile(2, 1)))
        ok(standard.recordingProfile(), RecordingProfile(2, 1))
        // Trace: the late record starts at 23:50 on the 15th and runs 1200 s to 00:10 on the 16th.
        // The 15th and the 16th therefore both have records, giving a count of 2.
        device.addRecord(at(2026, 1, 16, 9), 60, 2)
        device.addRecord(at(2026, 1, 15, 23) + 3000, 1200, 0) // runs past midnight
        device.addRecord(at(2026, 1, 15, 10), 30, 0)
        ok(standard.recordDates(), RecordDatesPacket(2, listOf(RecordDate(2026, 1, 15), RecordDate(2026, 1, 16))))
        val late = at(2026, 1, 15, 23) + 3000
        // The list for the 16th includes the late record from the 15th, because it runs past
        // midnight. The 10:00 record on the 15th is left out.
        ok(standard.listRecords("2026-01-16"), RecordIndexPacket(2, listOf(
            RecordIndex(late, late + 1200, 1200, 0, 0),
            RecordIndex(at(2026, 1, 16, 9), at(2026, 1, 16, 9) + 60, 60, 2, at(2026, 1, 16, 9)))))
    }

    @Test
    fun network() = runBlocking {
        ok(standard.currentWifi(), CurrentWifi("home", 72))
        ok(standard.updateRemoteWifi("guest", ""))
        // Joining guest changes the signal to 40 and makes it the active network.
        ok(standard.currentWifi(), CurrentWifi("guest", 40))
        ok(standard.currentNetworkState(), ActiveNetworkState(1, 40))
        ok(standard.listNearbyWifi(), NearbyWifiPacket(2, listOf(NearbyWifi("home", 72, 0, 3, 0), NearbyWifi("guest", 40, 0, 0, 1))))
        // The second update, back to home, is refused.
        invalid(standard.updateRemoteWifi("home", ""))
        // copy keeps every other field read from the device, so the read-back must equal the whole
        // edited config.
        val config = standard.remoteIpConfig().data!!.copy(enableDhcp = 0, ip = "10.0.0.7", dns2 = "10.0.0.1")
        ok(standard.setRemoteIpConfig(config))
        ok(standard.remoteIpConfig(), config)
    }

    @Test
    fun shutdownPlans() = runBlocking {
        // With no plans set, the read gives count 0 and an empty list.
        ok(standard.shutdownPlans(), TimePlans(0, emptyList()))
        val plans = TimePlans(2, listOf(TimePlan(22, 0, 0, 6, 30, 0, listOf(0, 6), 1), TimePlan(12, 0, 0, 13, 0, 0, listOf(1, 2, 3, 4, 5), 0)))
        ok(standard.setShutdownPlans(plans))
        ok(standard.shutdownPlans(), plans)
    }

    @Test
    fun feeding() = runBlocking {
        // feedPet 3 adds three servings. 11 is above maxServingCount 10 and is refused.
        ok(standard.feedingSpec(), FeedingSpec(maxServingCount = 10, maxTimerCount = 8))
        ok(standard.feedPet(3))
        assertEquals(3, device.servingsFed())
        invalid(standard.feedPet(11))
        val schedule = FeedingSchedule(2, listOf(FeedingTimer(7, 30, 0, listOf(0, 1, 2, 3, 4, 5, 6), 2, 1), FeedingTimer(18, 0, 0, listOf(6), 1, 0)))
        ok(standard.setFeedingSchedule(schedule))
        ok(standard.feedingSchedule(), schedule)
        // Nine timers are more than maxTimerCount 8, so the schedule is refused.
        invalid(standard.setFeedingSchedule(FeedingSchedule(9, List(9) { schedule.list!![0] })))
    }

    @Test
    fun weekDayBitmasksDropDaysOutOfRangeAndRepeats() = runBlocking {
        // Days 2, 0, 2, 7 and -1 come back as 0, 2. Repeats and values outside 0 to 6 are dropped,
        // and the days are read back in ascending order.
        ok(standard.setShutdownPlans(TimePlans(1, listOf(TimePlan(1, 0, 0, 2, 0, 0, listOf(2, 0, 2, 7, -1), 1)))))
        assertEquals(listOf(0, 2), standard.shutdownPlans().data!!.list!![0].repeatDays)
    }

    @Test
    fun recordIndexParamsCoverTheLocalDayAndBadDatesSendNothing() = runBlocking {
        val params = InstructStandard.buildListRecordIndexParams("2026-01-15")
        // The params cover the local day in epoch seconds, from midnight to one second before the
        // next midnight.
        assertEquals("""{"start_time":${at(2026, 1, 15, 0)},"end_time":${at(2026, 1, 16, 0) - 1}}""", params)
        // The device is offline, yet error 30 comes back at once, which shows the bad date is
        // rejected before any request is sent.
        RapidCloud.device("cam-1").online = false // a request would now wait for its timeout
        assertEquals(Resp.error<RecordIndexPacket>(30, "Invalid date format, expected yyyy-MM-dd"), standard.listRecords("15/01/2026"))
    }

    @Test
    fun parseCommonRetReadsTheResultCode() {
        // parseCommonRet is private, so it is reached by reflection.
        val parse = InstructStandard::class.java.getDeclaredMethod("parseCommonRet", Resp::class.java).apply { isAccessible = true }
        // result 0 or a null body means success. Any other result becomes the error code. A body
        // that is not an object gives 20, and an error Resp keeps its own code and message.
        assertEquals(Ret.success(), parse.invoke(standard, Resp.success("""{"result":0}""")))
        assertEquals(Ret.success(), parse.invoke(standard, Resp.success<String>(null)))
        assertEquals(Ret.error(7, "Operation failed with result: 7"), parse.invoke(standard, Resp.success("""{"result":7}""")))
        assertEquals(Ret.error(20, "Failed to parse result"), parse.invoke(standard, Resp.success("[1]")))
        assertEquals(Ret.error(2, "timeout"), parse.invoke(standard, Resp.error<String>(2, "timeout")))
    }
}
