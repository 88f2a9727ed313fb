/*
 * Four directions, each carrying a fixed integer code from 0 to 3.
 */
package com.brirolin.ai.rapid.kit

enum class Direction(val value: Int) {
    UP(0),
    DOWN(1),
    LEFT(2),
    RIGHT(3),
}
