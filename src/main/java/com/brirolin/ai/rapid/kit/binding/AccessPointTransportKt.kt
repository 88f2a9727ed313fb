package com.brirolin.ai.rapid.kit.binding

/**
 * AccessPoint mode transport
 */
