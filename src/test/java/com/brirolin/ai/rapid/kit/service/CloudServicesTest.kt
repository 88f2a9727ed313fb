/*
 * Exercises the event, sharing, spec, storage and push services against RapidCloud. RapidCloud is
 * reset before each test and then seeded directly with accounts, bound devices, events and videos.
 * Each test signs in, seeds the cloud and compares the services' answers with what it seeded, so
 * the expected orders and ids come from the seeding calls. The sharing test switches the signed-in
 * account with Authenticate.configure between steps. ShadowSystemClock moves time forward so that
 * an invitation expires.
 */
package com.brirolin.ai.rapid.kit.service

import com.brirolin.ai.rapid.kit.Authenticate
import com.brirolin.ai.rapid.kit.NEW_YEAR
import com.brirolin.ai.rapid.kit.bindDevice
import com.brirolin.ai.rapid.kit.call
import com.brirolin.ai.rapid.kit.signIn
import com.brirolin.ai.rapid.kit.standin.RapidCloud
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CloudServicesTest {
    /**
     * NEW_YEAR falls on this day, and NEW_YEAR + 86400 falls on the next one.
     */
    private val day = "2025-01-01"

    @Before
    fun emptyCloud() = RapidCloud.reset()

    @Test
    fun eventsComeFromWhatTheDevicesRecorded() {
        signIn("gus@example.com")
        bindDevice("cam-1", "Kitchen")
        bindDevice("cam-2", "Hall")
        val motion = RapidCloud.recordEvent("cam-1", "motion", "Motion", NEW_YEAR, NEW_YEAR + 10)
        val person = RapidCloud.recordEvent("cam-1", "human", "Person", NEW_YEAR + 60, NEW_YEAR + 60)
        val hall = RapidCloud.recordEvent("cam-2", "motion", "Motion", NEW_YEAR + 120, NEW_YEAR + 130)
        // A day later, so it never appears in the day's lists below.
        RapidCloud.recordEvent("cam-1", "motion", "Motion", NEW_YEAR + 86400, NEW_YEAR + 86410)

        val categories = call { EventService.catagoriesOfList(listOf("cam-1", "cam-2")) }.data!!.list
        // Categories from both devices are merged in the order they were first recorded, and the
        // repeated motion label is dropped.
        assertEquals(listOf("motion" to "Motion", "human" to "Person"), categories.map { it.categoryLabel to it.categoryName })
        // Newest first, so the person event at +60 comes before the motion event at +0.
        assertEquals(listOf(person, motion), call { EventService.allEvents("cam-1", day) }.data!!.list.map { it.id })
        val page = call { EventService.listEventsByPage(listOf("cam-1", "cam-2"), day, catagoriesLabel = listOf("motion")) }.data!!
        // Filtered to motion across both devices and still newest first, so cam-2's event at +120
        // leads.
        assertEquals(listOf(hall to "cam-2", motion to "cam-1"), page.map { it.id to it.deviceId })
        val one = call { EventService.event(motion) }.data!!
        assertEquals(listOf<Any?>("cam-1", true, "Motion"), listOf(one.deviceId, one.containsVideo, one.detail!!.categoryName))
        // An id for an event that was never recorded gets not found.
        assertEquals(RapidCloud.NOT_FOUND, call { EventService.event("cam-1:999") }.code)

        // For these settings the remote answer carries two switcher flags, true then false, and
        // fromRemote rebuilds an equal object from that answer.
        val settings = LocalPushConfigure(enable = false, interval = 60, undisturbed = PushUndisturbed("22:00", "07:00", true),
            tagWhichNeedToPush = listOf("motion"))
        assertTrue(call { EventService.updateNotificationSettings("cam-1", settings) }.success)
        val remote = call { EventService.currentNotificationSettings("cam-1") }.data!!
        assertEquals(listOf(true, false), remote.switcher!!.map { it.enable })
        assertEquals(settings, LocalPushConfigure.fromRemote(remote))

        // Deleting by id removes only that event, and the person event stays.
        assertTrue(call { EventService.deleteList(listOf(motion)) }.success)
        assertEquals(listOf(person), call { EventService.allEvents("cam-1", day) }.data!!.list.map { it.id })
        // Removing the whole range for cam-2 leaves its day with a total of zero.
        assertTrue(call { EventService.deleteRangeOfList(listOf("cam-2"), NEW_YEAR, NEW_YEAR + 200, global = true) }.success)
        assertEquals(0, call { EventService.allEvents("cam-2", day) }.data!!.total)
    }

    @Test
    fun sharingMovesADeviceBetweenAccounts() {
        // Both accounts exist, and Authenticate.configure chooses which one later calls run as.
        val hana = signIn("hana@example.com")
        val ivan = signIn("ivan@example.com")
        fun ivansDevices() = call { SpecService.devicePrimaryByPage() }.data!!.list.map { it.deviceName to it.isOwner }
        fun recipients() = call { SharingService.overview("cam-1") }.data!!.list!!
        Authenticate.configure(hana)
        bindDevice("cam-1", "Kitchen")
        // Without a recipient, to fails with -1 instead of a cloud code, and an unknown user name
        // gets not found.
        assertEquals(-1, call { SharingService.to("cam-1") }.code)
        assertEquals(RapidCloud.NOT_FOUND, call { SharingService.to("cam-1", userName = "nobody") }.code)
        assertTrue(call { SharingService.to("cam-1", userName = "ivan@example.com") }.success)
        // The pending offer shows up as a single pre-share recipient, named by the other account's
        // user name.
        val offer = recipients().single()
        assertEquals(listOf<Any?>(Recipient.TYPE_PRE_SHARE, "ivan@example.com"), listOf(offer.shareType, offer.nickName))

        Authenticate.configure(ivan)
        assertTrue(call { SharingService.acceptRequest(offer.shareId.toString()) }.success)
        // The second account sees the device, but not as its owner, and leaving takes it away
        // again.
        assertEquals(listOf("Kitchen" to false), ivansDevices())
        assertTrue(call { SharingService.leaveSharing("cam-1") }.success)
        assertEquals(emptyList<Any>(), ivansDevices())

        Authenticate.configure(hana)
        // Lifetimes are in seconds, so after 31 seconds only the 30-second invitation has run out.
        val code = call { SharingService.generateInvitation("cam-1", 60) }.data!!
        val expiring = call { SharingService.generateInvitation("cam-1", 30) }.data!!
        Authenticate.configure(ivan)
        assertEquals(listOf("Kitchen"), call { SharingService.peekInvitation(code) }.data!!.deviceName)
        assertTrue(call { SharingService.acceptInvitation(code) }.success)
        assertEquals(listOf("Kitchen" to false), ivansDevices())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        assertEquals(RapidCloud.EXPIRED, call { SharingService.peekInvitation(expiring) }.code)

        Authenticate.configure(hana)
        val shared = recipients().single()
        // Removing the accepted recipient needs both its share id and its type.
        assertTrue(call { SharingService.removeRecipient("cam-1", shared.shareId!!, shared.shareType!!) }.success)
        Authenticate.configure(ivan)
        assertEquals(emptyList<Any>(), ivansDevices())
        // A request from the second account shows up at the owner as a request-share recipient.
        assertTrue(call { SharingService.requestSharing("cam-1") }.success)
        Authenticate.configure(hana)
        val request = recipients().single()
        assertEquals(Recipient.TYPE_REQUEST_SHARE, request.shareType)
        assertTrue(call { SharingService.rejectRequest(request.shareId.toString()) }.success)
        // Rejecting the request leaves no recipients at all.
        assertEquals(emptyList<Any>(), recipients())
    }

    @Test
    fun cloudVideosAndThePushChannel() {
        signIn("jo@example.com")
        bindDevice("cam-1", "Kitchen")
        val clip = RapidCloud.recordVideo("cam-1", NEW_YEAR, NEW_YEAR + 60, "motion", emptyList())
        RapidCloud.recordVideo("cam-1", NEW_YEAR + 100, NEW_YEAR + 400, "timelapse", listOf("a.mp4", "b.mp4"))
        // Records come in start order. The timelapse spans 300 seconds and has two chunk files.
        val records = call { StorageService.listRecords("cam-1", day) }.data!!.list
        assertEquals(clip to false, records[0].storageId to records[0].isTimelapse)
        assertEquals(listOf(true, 300), listOf(records[1].isTimelapse, records[1].durationSecond))
        // Listing without a day gets bad request.
        assertEquals(RapidCloud.BAD_REQUEST, call { StorageService.listRecords("cam-1", null) }.code)

        assertTrue(call { PushNotificationService.associate("push-1", PushNotificationService.NOTIFICATION_CHANNEL_ALIYUN) }.success)
        // An empty channel fails with -1, whereas an empty push id gets the cloud's bad request.
        assertEquals(-1, call { PushNotificationService.associate("push-1", "") }.code)
        assertEquals(RapidCloud.BAD_REQUEST, call { PushNotificationService.associate("", PushNotificationService.NOTIFICATION_CHANNEL_APPLE) }.code)
    }
}
