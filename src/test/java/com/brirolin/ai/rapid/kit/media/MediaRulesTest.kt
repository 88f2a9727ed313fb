/*
 * Table-driven checks of two pure decisions. The first is whether a LAN live stream should set up
 * its pipe, start its players or do nothing. The second is whether stream audio stays on, given a
 * device's abilities JSON. Each row's input doubles as the assertion message, so a failing row
 * names itself.
 */
package com.brirolin.ai.rapid.kit.media

import com.brirolin.ai.rapid.kit.media.LiveStreamLanStartAction.EstablishPipe
import com.brirolin.ai.rapid.kit.media.LiveStreamLanStartAction.None
import com.brirolin.ai.rapid.kit.media.LiveStreamLanStartAction.StartPlayers
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules live view and its audio rest on. */
class MediaRulesTest {
    @Test
    fun lanStartWaitsForThePipeThenStartsReadyPlayersOnce() {
        // The three flags reach resolve by position. With the first flag false, the pipe is
        // established. With it true, players start only for false then true, and the other rows do
        // nothing.
        val cases = mapOf(
            listOf(false, true, true) to EstablishPipe,
            listOf(true, true, true) to None,
            listOf(true, false, true) to StartPlayers,
            listOf(true, false, false) to None,
        )
        cases.forEach { (given, expected) ->
            assertEquals("$given", expected, LiveStreamLanStartPolicy.resolve(given[0], given[1], given[2]))
        }
    }

    @Test
    fun streamAudioIsOffOnlyWhenTheMicrophoneSaysNo() {
        // Null, unparsable or microphone-less input leaves audio on. A microphone key, in any
        // letter case or nesting, turns audio off for 0, "off", a list holding "none" or supported
        // "false". It does not turn audio off for "Not supported" or for an object whose enable is
        // true.
        val cases = mapOf(
            null to true,
            "not json" to true,
            "[0]" to true,
            """{"data":{"feature":{"Speaker":0}}}""" to true,
            """{"data":{"feature":{"microphone":0}}}""" to false,
            """{"feature":{"MICROPHONE":"off"}}""" to false,
            """{"Microphone":"Not supported"}""" to true,
            """{"Microphone":["yes","none"]}""" to false,
            """{"Microphone":{"enable":true,"status":"off"}}""" to true,
            """{"Microphone":{"supported":"false"}}""" to false,
        )
        cases.forEach { (abilities, expected) ->
            assertEquals("$abilities", expected, DeviceAudioCapability.streamAudioEnabledFromDeviceAbilities(abilities))
        }
    }
}
