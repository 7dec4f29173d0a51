/*
 * Answers Flutter method-channel calls for one of two method sets, chosen by kind. Kind 0 reports
 * device traits and a device identity derived from a hash. Any other kind drives
 * picture-in-picture on the hosting MainActivity. Each branch reads system services, package
 * features or call arguments, then replies once through result: success, or notImplemented for an
 * unknown method name. The picture-in-picture branch writes the auto-enter flag and aspect fields
 * on the activity, so later activity code sees the last values set here.
 */
package app.platform

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import com.fenleto.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

/**
 * kind is fixed at construction, so one instance serves only one method set: 0 selects device
 * info, and every other value selects picture-in-picture.
 */
internal class MethodChannelHandler(val activity: MainActivity, val kind: Int) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
                when (call.method) {
                    "getDeviceProfile" -> {
                        val pm = activity.packageManager
                        val config = activity.resources.configuration
                        val dm = activity.resources.displayMetrics

                        val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                        // A TV is assumed when either the UI mode service or the current
                        // configuration reports television mode; either source alone is enough.
                        val isTv = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                            (config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

                        val isAndroidTvOs = pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

                        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        val memoryInfo = ActivityManager.MemoryInfo()
                        activityManager.getMemoryInfo(memoryInfo)
                        // totalMem is in bytes, and dividing by 1048576 gives whole mebibytes
                        // rounded down, e.g. 3221225472 bytes gives 3072.
                        val totalRamMB = memoryInfo.totalMem / 1048576L
                        val isLowRam = activityManager.isLowRamDevice

                        // The empty-string fallbacks keep the later equals and startsWith calls,
                        // and the map values, non-null.
                        val manufacturer = Build.MANUFACTURER ?: ""
                        val model = Build.MODEL ?: ""

                        // && binds tighter than ||, so the model prefix check applies only
                        // together with the case-insensitive manufacturer match, and the feature
                        // flag alone is enough.
                        val isFireTv = pm.hasSystemFeature("amazon.hardware.fire_tv") ||
                            manufacturer.equals("Amazon", ignoreCase = true) && model.startsWith("AFT")
                        val isDesktopLike = pm.hasSystemFeature(PackageManager.FEATURE_PC) ||
                            pm.hasSystemFeature("org.chromium.arc")

                        // A touchscreen counts only when the feature is declared and the
                        // configuration does not report no-touch.
                        val hasPhysicalTouchscreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) &&
                            config.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH

                        // The property is read by reflection on a hidden class, and any Throwable
                        // yields an empty string instead of failing the call.
                        val buildCharacteristics = try {
                            @Suppress("PrivateApi")
                            val method = Class.forName("android.os.SystemProperties")
                                .getMethod("get", String::class.java, String::class.java)
                            method.invoke(null, "ro.build.characteristics", "") as? String ?: ""
                        } catch (_: Throwable) {
                            ""
                        }

                        // RAM is narrowed to Int and density widened to Double before being sent.
                        result.success(
                            mapOf(
                                "uiModeTelevision" to isTv,
                                "hasLeanback" to pm.hasSystemFeature("android.software.leanback"),
                                "hasTelevisionFeature" to isAndroidTvOs,
                                "isFireTv" to isFireTv,
                                "isDesktopLike" to isDesktopLike,
                                "hasTouchscreen" to hasPhysicalTouchscreen,
                                "buildCharacteristics" to buildCharacteristics,
                                "smallestWidthDp" to config.smallestScreenWidthDp,
                                "widthPx" to dm.widthPixels,
                                "heightPx" to dm.heightPixels,
                                "density" to dm.density.toDouble(),
                                "totalRamMb" to totalRamMB.toInt(),
                                "isLowRam" to isLowRam,
                                "manufacturer" to manufacturer,
                                "model" to model,
                                "sdkInt" to Build.VERSION.SDK_INT
                            )
                        )
                    }

                    "getDeviceIdentity" -> {
                        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)

                        // A null or blank ID, and this one fixed value, return null mac and key
                        // instead of values derived from them.
                        if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
                            result.success(mapOf("mac" to null, "key" to null))
                        } else {
                            // The ID is hashed with SHA-256 under a fixed prefix, so the same ID
                            // always yields the same MAC string and key.
                            val digest = MessageDigest.getInstance("SHA-256")
                            val hash = digest.digest("fenleto:$androidId".toByteArray(Charsets.UTF_8))

                            // First six hash bytes as a locally administered unicast MAC
                            val macBytes = hash.copyOfRange(0, 6)
                            // Clearing bit 0 marks the address unicast, and setting bit 1 marks it
                            // locally administered, e.g. 0xA7 becomes 0xA6.
                            macBytes[0] = ((macBytes[0].toInt() and 0xFC) or 0x02).toByte()
                            // Masking with 0xFF stops negative signed bytes printing wrongly,
                            // giving six uppercase hex pairs joined by colons.
                            val macStr = macBytes.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }

                            // Hash bytes 6..9 give a six-digit key
                            val hashInt = (6 until 10).fold(0L) { acc, i -> (acc shl 8) or (hash[i].toLong() and 0xFFL) }
                            // The four bytes fold into an unsigned 32-bit value held in a Long, so
                            // the remainder is 0 to 999999, e.g. 0x00012345 = 74565, padded to
                            // "074565".
                            val keyInt = hashInt % 1000000L
                            val keyStr = "%06d".format(keyInt)

                            result.success(mapOf("mac" to macStr, "key" to keyStr))
                        }
                    }

                    else -> result.notImplemented()
                }
            }

            else -> {
                when (call.method) {
                    "setAutoEnter" -> {
                        // Missing arguments fall back to disabled and a 16:9 aspect, and any
                        // Number is accepted, so doubles are truncated by toInt.
                        activity.autoPipEnabled = call.argument<Boolean>("enabled") ?: false
                        activity.defaultAspectWidth = call.argument<Number>("width")?.toInt() ?: 16
                        activity.defaultAspectHeight = call.argument<Number>("height")?.toInt() ?: 9
                        // Parameters are pushed only when picture-in-picture is supported on API
                        // 26 or later; an IllegalStateException is swallowed so the call still
                        // succeeds.
                        if (activity.isPipSupported() && Build.VERSION.SDK_INT >= 26) {
                            try {
                                activity.buildPipParams(activity.defaultAspectWidth, activity.defaultAspectHeight)?.let {
                                    activity.setPictureInPictureParams(it)
                                }
                            } catch (_: IllegalStateException) {
                            }
                        }
                        result.success(null)
                    }

                    "isSupported" -> result.success(activity.isPipSupported())

                    "enter" -> {
                        val width = call.argument<Number>("width")
                        val height = call.argument<Number>("height")
                        // Width and height may be null, and they are passed on unchanged;
                        // enterPipMode's return value is the reply.
                        result.success(activity.enterPipMode(width, height))
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }
}
