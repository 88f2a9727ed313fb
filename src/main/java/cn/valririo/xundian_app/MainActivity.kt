/*
 * Android activity that hosts Flutter content, inheriting FlutterActivity unchanged.
 */
package cn.valririo.xundian_app

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
