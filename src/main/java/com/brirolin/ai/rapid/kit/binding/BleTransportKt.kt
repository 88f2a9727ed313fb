package com.brirolin.ai.rapid.kit.binding
