/*
 * Holds app-wide constants: server paths, input regexes and activity request codes. It also has
 * stateless helpers that format times, prices and distances, build request signatures, make paths
 * on external storage, and read this package's name and version. The foreground checks read
 * MyApplication's app count and current activity. Each date helper creates its own
 * SimpleDateFormat, which uses the default locale and time zone.
 */
package com.teltario.plants.constant

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan

import com.teltario.plants.base.MyApplication
import com.teltario.plants.utils.DESMD5Utils
import com.teltario.plants.utils.Lu

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.SortedMap

object Constant {
    /**
     * Ends with a separator, so file names can be appended directly.
     */
    val DOWNLOAD_DIR: String = Environment.getExternalStorageDirectory().getPath() + File.separator + "affairs" + File.separator// 下载目录


    const val WX_ID = "WX_APP_ID_PLACEHOLDER"
    const val ROOT_URL: String =  "https://backend.example/"
    const val ARTICLE_URL = "wap/Article/showArticle?id="
    const val SHARE_URL = "share/register?form_user_id="

    //正则表达式
    const val REGEX_NAME = "^[\\u4e00-\\u9fa5]{1,6}$|^[A-Za-z]{1,12}$"
    const val REGEX_PWD = "^[a-zA-Z\\d]{6,12}$"
    /**
     * The lookaheads need at least one digit, one lowercase and one uppercase letter, with 6 to 12
     * characters of any kind in total.
     */
    const val REGEX_PWD_STRONG = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{6,12}$"
    const val REGEX_CODE = "^\\d{6}$"
    const val REGEX_EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"
    /**
     * Accepts 15 digits, or 17 digits followed by a digit or an uppercase X.
     */
    const val REGEX_ID = "(^\\d{15}$)|(^\\d{17}([0-9]|X)$)"
    /**
     * Eleven digits with a leading 1.
     */
    const val REGEX_TEL = "^1[0-9]{10}$"

    const val AGREEMENT_URL = "api/common/agreement"
    const val ABOUT_URL = "api/common/about"

    const val DEFAULT_SP_DATA = "sp_date"

    //回传类型
    const val CODE_EDIT_NICKNAME = 88
    const val CODE_EDIT_REMARK = 89


    //拍照和本地照片
    const val CODE_REQUEST_SELECT_PHOTO = 0x321
    /**
     * The codes are consecutive: 0x321 select, 0x322 take, 0x323 crop, 0x324 gallery.
     */
    const val CODE_REQUEST_TAKE_PICTURE = CODE_REQUEST_SELECT_PHOTO + 1
    const val CODE_REQUEST_CROP_PICTURE = CODE_REQUEST_TAKE_PICTURE + 1
    const val CODE_REQUEST_GALLERY_PICTURE = CODE_REQUEST_CROP_PICTURE + 1


    @JvmStatic
    fun isAct(act: String): Boolean {
        var result = false
        if (isForeground()) {
            Lu.i("act.localClassName: " + act + ",  MyApplication: " + MyApplication.getInstance().getAct().localClassName)
            result = MyApplication.getInstance().getAct().localClassName.contains(act)
        }
        return result
    }

    @JvmStatic
    fun createKeySign(secret: String, parameters: SortedMap<String, String>): String {
        val buffer = StringBuffer()
        if (parameters.size > 0) {
            for (entry in parameters.entries) {
                buffer.append(entry.key)
                buffer.append(entry.value)
            }
        }
        return DESMD5Utils.getSHA((buffer.toString() + secret).toUpperCase())
    }

    /**
     * Minutes are not wrapped at an hour: 125 gives "02:05" and 3725 gives "62:05".
     */
    fun formatAudioTime(seconds: Int): String {
        val minute = seconds / 60
        val second = seconds % 60
        val secondString = if (second < 10) "0$second" else second.toString()
        val minuteString = if (minute < 10) "0$minute" else minute.toString()
        return "$minuteString:$secondString"
    }

    /**
     * time is in seconds, hence the factor of 1000. Same year and day gives "HH:mm", same year on
     * another day gives "MM-dd", and any other year gives "yyyy-MM-dd".
     */
    fun getMsgTime(time: Long): String {
        val currentTime = System.currentTimeMillis()
        val formatTime1 = SimpleDateFormat("yyyy")
        val formatTime2 = SimpleDateFormat("MM-dd")
        val formatTime3 = SimpleDateFormat("HH:mm")
        var result = ""
        if (formatTime1.format(time * 1000) == formatTime1.format(currentTime)) {
            if (formatTime2.format(time * 1000) == formatTime2.format(currentTime)) {
                result = formatTime3.format(time * 1000)
            } else {
                result = formatTime2.format(time * 1000)
            }
        } else {
            result = formatTime1.format(time * 1000) + "-" + formatTime2.format(time * 1000)
        }
        return result
    }

    /**
     * Trims only when a dot follows at least one character. "12.500" becomes "12.5" and "3.00"
     * becomes "3." and then "3"; "100" and ".5" are left as they are.
     */
    fun subZeroAndDot(s: String): String {
        var s = s
        if (s.indexOf(".") > 0) {
            s = s.replace("0+?$".toRegex(), "")//去掉多余的0
            s = s.replace("[.]$".toRegex(), "")//如最后一位是.则去掉
        }
        return s
    }


    fun getImageTempDir(): Uri {
        return Uri.fromFile(File(Environment.getExternalStorageDirectory(), "/DCIM/Camera/"))
    }

    fun getImageTempUri(userId: String): Uri {
        // The name is the current milliseconds followed by userId, so repeated calls give
        // different files.
        return Uri.fromFile(File(Environment.getExternalStorageDirectory(), "/DCIM/Camera/" + System.currentTimeMillis() + userId + ".jpg"))
    }

    fun getRecordPath(): String {
        return Environment.getExternalStorageDirectory().absolutePath + "/SoundRecorder/record.amr"
    }

    fun getRecordDir(): String {
        return Environment.getExternalStorageDirectory().absolutePath + "/SoundRecorder/"
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to a new temp image path, creating the parent
     * folders if needed. Returns the absolute path, or null on IOException.
     */
    fun saveBitmap(context: Context, mBitmap: Bitmap): String? {
        val file = File(getImageTempUri("0").path)
        try {
            if (!file.exists()) {
                file.parentFile.mkdirs()
                file.createNewFile()
            }
            FileOutputStream(file).use { outStream ->
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                outStream.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        return file.absolutePath
    }


    /**
     * Resolves this package's label resource; returns null if the package lookup fails.
     */
    fun getAppName(context: Context): String? {
        val packageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            val labelRes = packageInfo.applicationInfo.labelRes
            return context.resources.getString(labelRes)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    fun getVersionCode(context: Context): Int {
        val pm = context.packageManager
        try {
            val pi = pm.getPackageInfo(context.packageName, 0)
            return pi.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Falls back to 0 when the package lookup fails.
        return 0
    }

    fun getVersionName(context: Context): String? {
        val pm = context.packageManager
        try {
            val pi = pm.getPackageInfo(context.packageName, 0)
            return pi.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    fun formatPrice(d: Double?): String {
        // Rounds half up to two places, for example 3.456 to "3.46"; null gives "0.00".
        return if (d == null) "0.00" else BigDecimal.valueOf(d).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
    }

    fun formatPriceSub(d: Double?): String {
        // Same rounding with trailing zeros removed: 3.50 gives "3.5" and 2.00 gives "2"; null
        // gives "0".
        return if (d == null) "0" else subZeroAndDot(BigDecimal.valueOf(d).setScale(2, BigDecimal.ROUND_HALF_UP).toString())
    }

    fun getTime(timeStamp: Long, dateFromat: String): String {
        // These helpers take milliseconds, unlike getMsgTime; a 0 timestamp yields an empty
        // string.
        if (timeStamp == 0L) return ""
        val simpleDateFormat = SimpleDateFormat(dateFromat)
        return simpleDateFormat.format(Date(timeStamp))
    }

    fun formatTime(timeStamp: Long): String {
        if (timeStamp == 0L) return ""
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return simpleDateFormat.format(Date(timeStamp))
    }

    fun formatDate(timeStamp: Long): String {
        if (timeStamp == 0L) return ""
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        return simpleDateFormat.format(Date(timeStamp))
    }

    fun formatNum(num: String): String {
        // num must not be empty, since substring(0, 1) needs one character. "5" becomes "+5",
        // while "-3" is left unchanged.
        val str = num.substring(0, 1)
        return if (str.matches("^\\d$".toRegex())) "+$num" else num
    }

    /**
     * Below 1000 the value stays in metres; otherwise 1500 becomes 1.5 and shows as "1.5km", and
     * 2000 shows as "2km".
     */
    fun formatDistance(dis: Int): String {
        return if (dis < 1000) {
            "距离：" + dis + "m"
        } else {
            "距离：" + formatPriceSub(dis.toDouble() / 1000) + "km"
        }
    }

    fun stringToDate(str: String, dateFromat: String): Date? {
        val sdf = SimpleDateFormat(dateFromat)
        var date: Date? = null
        try {
            date = sdf.parse(str)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Null when the text does not match dateFromat.
        return date
    }

    fun formatHomePrice(price: String, marketPrice: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        builder.append("¥ " + price + " ¥" + marketPrice)
        val sizePrice = AbsoluteSizeSpan(15, true)
        val sizeMarketPrice = AbsoluteSizeSpan(10, true)
        val colorRed = ForegroundColorSpan(Color.parseColor("#e94544"))
        val colorGray = ForegroundColorSpan(Color.parseColor("#a9a9a9"))
        val strikethrough = StrikethroughSpan()
        // The first price.length + 3 characters cover "¥ ", the price and the space. For price
        // "9.9" that is 6 characters at 15dp in the #e94544 color; the rest is 10dp, #a9a9a9 and
        // struck through.
        builder.setSpan(sizePrice, 0, price.length + 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        builder.setSpan(colorRed, 0, price.length + 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        builder.setSpan(sizeMarketPrice, price.length + 3, builder.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        builder.setSpan(colorGray, price.length + 3, builder.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        builder.setSpan(strikethrough, price.length + 3, builder.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return builder
    }

    @JvmStatic
    fun isForeground(): Boolean {

        // True while MyApplication's app count is above zero.
        return MyApplication.getInstance().getAppCount() > 0
    }
}
