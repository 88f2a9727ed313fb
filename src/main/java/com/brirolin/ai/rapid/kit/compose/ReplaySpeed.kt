package com.brirolin.ai.rapid.kit.compose

/**
 * 回放倍速
 *
 * @property value 对应底层倍速整数值
 */
enum class ReplaySpeed(val value: Int) {
    /**
     * Values are native indices 0 to 3, not multipliers: X8 sends 3.
     */
    X1(0),
    X2(1),
    X4(2),
    X8(3)
}
